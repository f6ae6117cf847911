/*
 * Declares the custom pedido item queries that PedidoItemRepositoryImpl implements and
 * PedidoItemRepository inherits.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.dto.PedidoItemPropostaDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoItemResumoLinhaDTO;

import java.util.List;

import org.springframework.data.repository.query.Param;

public interface PedidoItemRepositoryQuery {

	public List<PedidoItemPropostaDTO> findPropostaItens(@Param("pedidoId") Long pedidoId, @Param("comp") Boolean comp);
	
	public List<Long> findForEstrutura();

    public List<PedidoItemResumoLinhaDTO> findResumoLinhas(@Param("pedidoId")Long pedidoId);
}
