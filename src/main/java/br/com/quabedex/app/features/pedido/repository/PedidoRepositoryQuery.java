/*
 * Declares the hand-written Pedido queries that PedidoRepository inherits and PedidoRepositoryImpl
 * implements: a resume by client document, stage lookups within an update window, and a bulk tag
 * change on a set of order ids.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.AtividadeTagsActionEnum;
import br.com.quabedex.app.features.pedido.dto.PedidoEtapaDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoResumeDTO;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

public interface PedidoRepositoryQuery {
	List<PedidoResumeDTO> findForResume(EstruturaUsuario eu,String cpfCnpj);
	List<PedidoEtapaDTO> findByEtapaAndAtualizacao(Estrutura estrutura, LocalDateTime dataInicial,LocalDateTime dataFinal, Set<Long> etapaIds);
	void updateListaPedidoTags(Estrutura estrutura,AtividadeTagsActionEnum action,String tags,Set<Long> ids);
}
