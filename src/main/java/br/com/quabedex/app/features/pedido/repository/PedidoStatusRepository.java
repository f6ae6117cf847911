/*
 * Spring Data repository for PedidoStatus, the per-stage history rows of an order. It offers
 * derived lookups of the latest row overall or for one stage (by highest id), the full history
 * ordered by entry time, and deletion of an order's rows, plus the query from
 * PedidoStatusRepositoryQuery.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoStatus;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PedidoStatusRepository extends JpaRepository<PedidoStatus, Long>,PedidoStatusRepositoryQuery,Serializable {
	PedidoStatus findFirstByPedidoAndPedidoEtapaOrderByIdDesc(Pedido pedido, PedidoEtapa pedidoEtapa);
	PedidoStatus findFirstByPedidoOrderByIdDesc(Pedido pedido);
	List<PedidoStatus> findByPedidoOrderByDataHoraEntrou(Pedido pedido);
	void deleteByPedido(Pedido pedido);
}
