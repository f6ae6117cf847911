/*
 * Spring Data repository for stage groups within a structure, offering a paged list and the count
 * that goes with it for building page totals.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.model.PedidoEtapaGrupo;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;

public interface PedidoEtapaGrupoRepository extends JpaRepository<PedidoEtapaGrupo, Long>{

	/**
	 * Page size, offset and any sort come from the Pageable; countByEstrutura with the same
	 * structure gives the total.
	 */
	public List<PedidoEtapaGrupo> findByEstrutura(Estrutura estrutura, Pageable page);
	public long countByEstrutura(Estrutura estrutura);
}
