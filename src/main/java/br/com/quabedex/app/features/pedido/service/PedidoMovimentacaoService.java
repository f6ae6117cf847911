/*
 * Records movements of orders: each movement stores the order, the user, the current time and a
 * text, and can notify the order's owner. The batch forms run on the asyncDefault executor and
 * pass each id to the single-order path. That path loads the order, checks the text and the stage,
 * notifies, then saves. The read methods return movements newest first by id.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoMovimentacaoDTO;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoMovimentacao;
import br.com.quabedex.app.features.pedido.repository.PedidoMovimentacaoRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoMovimentacaoService implements Serializable {

	private static final long serialVersionUID = 1L;
	@Autowired
	private PedidoRepository pedidoRepository;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private PedidoMovimentacaoRepository pedidoMovimentacaoRepository;
	
	/**
	 * Entry point for batch moves that always forces, so orders in non-editable stages are moved
	 * too.
	 */
	@Async("asyncDefault")
	public void insertMovimentacao(Set<Long> pedidosId,
			EstruturaUsuario eu,
			String movimentacao,
			boolean notificar){
		Thread.currentThread().setName("asyncDefault-insert-movimentacao");
		// This call reaches the five-argument batch method directly on this object, not through
		// the Spring proxy, so it runs on the same thread and does not start another async task.
		insertMovimentacao(pedidosId, eu, movimentacao, notificar, true);
	}
	
	@Async("asyncDefault")
	public void insertMovimentacao(Set<Long> pedidosId,
			EstruturaUsuario eu,
			String movimentacao,
			boolean notificar, boolean forcar){
		
		Thread.currentThread().setName("asyncDefault-insert-movimentacao2");
		NoSuchElementException ausente = null;
		for(Long p : pedidosId) {
			// Orders are processed one at a time. A blank text throws and stops the remaining ids;
			// a missing id is skipped and its exception is thrown after the loop.
			try {
				insertMovimentacao(p, eu, movimentacao, notificar, forcar);
			} catch (NoSuchElementException e) {
				ausente = e;
			}
		}
		// Only the last missing id's exception is kept. Thrown from a void async method, it goes
		// to the executor's uncaught exception handler, not to the caller.
		if(ausente != null) throw ausente;
	}

	
	@Transactional
	public PedidoMovimentacao insertMovimentacao(Long pedidoId,
			EstruturaUsuario eu,
			String movimentacao) {
		return insertMovimentacao(pedidoId, eu, movimentacao, true, true);
	}
	
	@Transactional
	public PedidoMovimentacao insertMovimentacao(Long pedidoId,
			EstruturaUsuario eu,
			String movimentacao,
			boolean notificar,
			boolean forcar) {
		// Optional.get throws NoSuchElementException for an unknown id; the batch loop collects
		// that exception.
		Pedido pedido = pedidoRepository.findById(pedidoId).get();
		return insertMovimentacao(pedido, eu, movimentacao, notificar, forcar);
	}
	
	@Transactional
	public PedidoMovimentacao insertMovimentacao(Pedido pedido,
			EstruturaUsuario eu,
			String movimentacao,
			boolean notificar,
			boolean forcar) {
		
		// The text is checked before the stage, so a blank text fails even when the stage would
		// have skipped the move.
		if(movimentacao.isBlank()) throw new BusinessException("Sem descritivo da movimentacao");
		
		// An unforced move on an order whose stage is not editable saves nothing and returns null.
		if(!forcar && !pedido.getPedidoEtapa().isEditavel()) return null;

		PedidoMovimentacao pm = new PedidoMovimentacao(
				pedido,
				eu,
				LocalDateTime.now(),
				movimentacao);
		
		// The notification goes to the order's owner and is sent before the save. Its HTML body
		// holds the client name and the movement text.
		if(notificar ) {
			notificacoesService.notify(pedido.getEstruturaUsuario(),
					"Atividade #" + pedido.getId() + " Movimentada",
					"<BR>Cliente: "+ pedido.getCliente().getNome()+"<BR>"+movimentacao);
		}
		
		return pedidoMovimentacaoRepository.save(pm);
	}

	public List<PedidoMovimentacao> getByPedido(Pedido pedido) {
		return pedidoMovimentacaoRepository.findByPedidoOrderByIdDesc(pedido);
	}
	
	public List<PedidoMovimentacao> getByPedidoOrigem(String pedidoOrigem) {
		return pedidoMovimentacaoRepository.findByPedidoNumeroOrderByIdDesc(pedidoOrigem);
	}

	public List<PedidoMovimentacao> getByPedidoAndOrigem(Pedido pedido, String numeroPedidoOrigem) {
		// Matches movements either by the order id or by the origin number, newest first.
		return pedidoMovimentacaoRepository.findByPedidoIdOrPedidoNumeroOrderByIdDesc(pedido.getId(), numeroPedidoOrigem);
	}

	public PedidoMovimentacao save(PedidoMovimentacao pm) {
		return pedidoMovimentacaoRepository.save(pm);
	}

	public PedidoMovimentacao getLast(Pedido pedido) {
		return pedidoMovimentacaoRepository.findFirstByPedidoOrderByIdDesc(pedido);
	}

	public List<PedidoMovimentacaoDTO> getByListPedido(Set<Long> listaId) {
		return pedidoMovimentacaoRepository.findByListPedido(listaId);
	}

}
