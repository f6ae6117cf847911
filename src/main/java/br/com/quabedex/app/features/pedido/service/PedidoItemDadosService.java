/*
 * Wraps PedidoItemDadosRepository to look up the data record of an order item, save it, and delete
 * records by item or by whole order. Both deletes run inside a transaction.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemDados;
import br.com.quabedex.app.features.pedido.repository.PedidoItemDadosRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoItemDadosService {

	@Autowired
	private PedidoItemDadosRepository repository;
	
	public PedidoItemDados getByPedidoItem(PedidoItem pi) {
		// An unsaved item, one with no id, returns null without a query.
		if (pi == null || pi.getId() == null)
			return null;
		return repository.findFirstByPedidoItem(pi);
	}
	
	public PedidoItemDados save(PedidoItemDados pid) {
		return repository.save(pid);
	}
	
	@Transactional
	public void deleteByItem(PedidoItem pi) {
		repository.deleteByPedidoItem(pi);
	}
	
	@Transactional
	public void deleteByPedido(Pedido pedido) {
		repository.deleteByPedidoItemPedido(pedido);
	}
}
