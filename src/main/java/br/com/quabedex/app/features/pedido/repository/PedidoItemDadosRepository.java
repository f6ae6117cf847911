/*
 * Spring Data repository for the data record attached to a pedido item. It reads one record per
 * item and deletes records either per item or for every item of a pedido.
 */
package br.com.quabedex.app.features.pedido.repository;

import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemDados;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

public interface PedidoItemDadosRepository extends JpaRepository<PedidoItemDados, Long>,Serializable{

	/**
	 * Returns the first matching row, or null when the item has none.
	 */
	public PedidoItemDados findFirstByPedidoItem(PedidoItem pedidoItem);
	
	@Transactional
	@Modifying
	public void deleteByPedidoItem(PedidoItem item);
	
	/**
	 * Follows pedidoItem.pedido, removing the data records of every item of the pedido in one
	 * call.
	 */
	@Transactional
	@Modifying
	public void deleteByPedidoItemPedido(Pedido pedido);
}
