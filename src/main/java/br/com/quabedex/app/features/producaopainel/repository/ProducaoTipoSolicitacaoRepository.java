/*
 * Spring Data repository for the request-type entries of a production row, filtered by a substring
 * on the nome property reached through the PedidoItemSolicitacao path.
 */
package br.com.quabedex.app.features.producaopainel.repository;

import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoTipoSolicitacao;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface ProducaoTipoSolicitacaoRepository extends JpaRepository<ProducaoTipoSolicitacao, Long>, Serializable {

	/**
	 * The paged search and the count share the same criteria, so they can be paired for a page
	 * plus its total.
	 */
	List<ProducaoTipoSolicitacao> findByProducaoLinhasAndPedidoItemSolicitacaoNomeContains(ProducaoLinhas producaoLinhas, String nome, Pageable pageable);

	List<ProducaoTipoSolicitacao> findByProducaoLinhas(ProducaoLinhas producaoLinhas);

	long countByProducaoLinhasAndPedidoItemSolicitacaoNomeContains(ProducaoLinhas producaoLinhas, String nome);

	/**
	 * Removes all entries of the row, opening a transaction if none is active.
	 */
	@Modifying
	@Transactional
	void deleteByProducaoLinhas(ProducaoLinhas producaoLinhas);

}
