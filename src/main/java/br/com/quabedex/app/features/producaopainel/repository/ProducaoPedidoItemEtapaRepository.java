/*
 * Spring Data JPA repository for ProducaoPedidoItemEtapa links of a ProducaoColunas column, with a
 * name-filtered page, a full list, a count and a bulk delete.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoItemEtapa;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface ProducaoPedidoItemEtapaRepository extends JpaRepository<ProducaoPedidoItemEtapa, Long> , Serializable{

	/**
	 * Filters on the linked pedidoItemEtapa's nome as a substring, paged; the count uses the same
	 * filter.
	 */
	List<ProducaoPedidoItemEtapa> findByProducaoColunasAndPedidoItemEtapaNomeContains(ProducaoColunas producaoColunas,
			String nome, Pageable pageable);

	List<ProducaoPedidoItemEtapa> findByProducaoColunas(ProducaoColunas producaoColunas);

	long countByProducaoColunasAndPedidoItemEtapaNomeContains(ProducaoColunas producaoColunas, String query);

	/**
	 * Removes every item stage link of the column, loading and deleting each entity in its own
	 * transaction.
	 */
	@Transactional
	@Modifying
	void deleteByProducaoColunas(ProducaoColunas producaoColunas);

}
