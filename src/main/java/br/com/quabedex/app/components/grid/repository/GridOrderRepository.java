/*
 * Spring Data repository whose two queries are derived from their method names, each matching on
 * user structure, grid name and pedido type.
 */
package br.com.quabedex.app.components.grid.repository;

import br.com.quabedex.app.components.grid.model.GridNameEnum;
import br.com.quabedex.app.components.grid.model.GridOrder;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface GridOrderRepository extends JpaRepository<GridOrder, Long>, Serializable {

	/**
	 * Returns null when nothing matches; because the return type is a single entity, more than one
	 * matching row makes Spring Data throw.
	 */
	GridOrder findByEstruturaUsuarioAndGridNameAndPedidoTipo(EstruturaUsuario estruturaUsuario, GridNameEnum gridName, PedidoTipoEnum pedidoTipo);

	@Modifying
	@Transactional
	void deleteByEstruturaUsuarioAndGridNameAndPedidoTipo(EstruturaUsuario estruturaUsuario, GridNameEnum gridName, PedidoTipoEnum pedidoTipo);
}
