/*
 * Spring Data JPA repository for ProducaoPedidoEtapa links of a ProducaoColunas column, with paged
 * and unpaged lists and counts.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoEtapa;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface ProducaoPedidoEtapaRepository extends JpaRepository<ProducaoPedidoEtapa, Long> , Serializable{

	/**
	 * The property path goes through pedidoEtapa.nome, matching the linked stage's name as a
	 * substring; the count method below uses the same filter.
	 */
	List<ProducaoPedidoEtapa> findByProducaoColunasAndPedidoEtapaNomeContains(ProducaoColunas producaoColunas,String nome, Pageable pageable);

	List<ProducaoPedidoEtapa> findByProducaoColunas(ProducaoColunas producaoColunas, Pageable pageable);

	List<ProducaoPedidoEtapa> findByProducaoColunas(ProducaoColunas producaoColunas);

	long countByProducaoColunasAndPedidoEtapaNomeContains(ProducaoColunas producaoColunas, String query);

	long countByProducaoColunas(ProducaoColunas producaoColunas);
	
}
