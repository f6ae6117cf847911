/*
 * Writes and reads the change log of an order. The three-argument salvar builds each entry with
 * the current time and the acting user; PedidoItemService logs item changes through it.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoLog;
import br.com.quabedex.app.features.pedido.repository.PedidoLogRepository;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoLogService implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private PedidoLogRepository pedidoLogRepository;

	public PedidoLog salvar(PedidoLog log) {
		return pedidoLogRepository.save(log);
	}

	public PedidoLog salvar(Pedido pedido, EstruturaUsuario eu, String alteracoes) {
		PedidoLog pl = new PedidoLog();
		pl.setAlteracoes(alteracoes);
		// The time comes from the server clock at the moment of saving, not from the caller.
		pl.setDataHora(LocalDateTime.now());
		pl.setEstruturaUsuario(eu);
		pl.setPedido(pedido);

		return pedidoLogRepository.save(pl);
	}

	public List<PedidoLog> getByPedido(Pedido pedido) {
		return pedidoLogRepository.findByPedido(pedido);
	}

	@Transactional
	public void deleteByPedido(Pedido pedido) {
		pedidoLogRepository.deleteByPedido(pedido);
	}

}
