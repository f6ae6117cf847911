/*
 * Spring Data repository for item requests. It loads them from a comma-separated id string through
 * MySQL's find_in_set, and looks them up by structure type with an active filter or by exact name.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface PedidoItemSolicitacaoRepository extends JpaRepository<PedidoItemSolicitacao, Long>,Serializable {

	/**
	 * As with find_in_set elsewhere, the elements must match exactly: "4,9" returns ids 4 and 9,
	 * while a space after a comma stops the following id from matching.
	 */
	@Query(nativeQuery = true, value = "SELECT * from pedido_item_solicitacao where find_in_set(id,:listaId)")
	public List<PedidoItemSolicitacao> findByListaId(@Param("listaId") String solicitacoesId);
	public List<PedidoItemSolicitacao> findByEstruturaTipoAndAtivo(EstruturaTipo estrutura,Boolean status);
	/**
	 * Single-result derived query: it returns null when nothing matches, and Spring Data throws
	 * IncorrectResultSizeDataAccessException when more than one request has this name in the
	 * structure type.
	 */
	public PedidoItemSolicitacao findByEstruturaTipoAndNome(EstruturaTipo estrutura,String nome);
}
