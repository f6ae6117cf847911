/*
 * Deletes pedidos together with the records that hang off them, one at a time or as a background
 * batch by número. deletarByLista runs on the asyncDefault executor and resolves each número to
 * its pedidos through deletarByNumero. It ends by sending the user one notification that lists
 * each success and failure. Each pedido is removed through the lazily injected self proxy, so
 * delete runs in its own transaction. delete clears the dependent services and repositories first
 * and the pedido row last.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.repository.PedidoEmailRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoNotificacaoRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoRepository;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPainelResumoRepository;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppAtendimentoRepository;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PedidoDeleteService implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private PedidoLogService pedidoLogService;
	@Autowired
	private PedidoStatusService pedidoStatusService;
	@Autowired
	private PedidoAnexoService pedidoAnexoService;
	@Autowired
	private PedidoEmailRepository pedidoEmailRepository;
	@Autowired
	private PedidoItemService pedidoItemService;
	@Autowired
	private PedidoNotificacaoRepository pedidoNotificacaoRepository;
	@Autowired
	private WhatsAppAtendimentoRepository whatsAppAtendimentoRepository;
	@Autowired
	private PedidoRepository pedidoRepository;
	@Autowired
	private PedidoAudioService pedidoAudioService;
	@Autowired
	private NotificacoesService notificacoesService;
	@Autowired
	private ProducaoPainelResumoRepository producaoPainelResumoRepository;
	@Autowired
	private PedidoItemDadosService pedidoItemDadosService;
	@Autowired
	@Lazy
	private PedidoDeleteService self;

	@Async("asyncDefault")
	public void deletarByLista(Set<String> lista,EstruturaUsuario eu) {
		
		StringBuilder mensagem = new StringBuilder();
		
		// A failure on one número is caught and recorded, so the rest of the set is still
		// processed. With an empty set the notification carries an empty message.
		for(String numero:lista){
			try {
				this.deletarByNumero(numero,eu.getEstrutura());
				mensagem.append(numero).append(" excluido com sucesso\n");
			} catch (Exception e) {
				mensagem.append(numero).append(" erro ao excluir: ").append(e.getMessage()).append("\n");
			}
		}
		
		notificacoesService.notify(eu,"Exclusão de pedidos",mensagem.toString());
	}
	
	public void deletarByNumero(String numero,Estrutura estrutura)throws Exception {
		// One número can match several pedidos within the estrutura, and all of them are deleted.
		// A lookup with no match throws, and that message ends up in the batch summary.
		List<Pedido> pedidos = pedidoRepository.findByNumeroAndEstruturaUsuarioEstrutura(numero, estrutura);
		if (pedidos == null || pedidos.isEmpty()) {
			throw new BusinessException("Pedido nao encontrado.");
		}
		for(Pedido p:pedidos){
			self.delete(p);
		}
	}

	@Transactional
	public void delete(Pedido pedido)throws Exception {
		this.delete(pedido, true);
	}
	
	/**
	 * Order matters: dependent rows are cleared before pedidoRepository.delete removes the pedido
	 * itself. excluirAnexoBucket is passed straight to the anexo service, and the one-argument
	 * overload always passes true.
	 */
	@Transactional
	public void delete(Pedido pedido,Boolean excluirAnexoBucket)throws Exception {
		pedidoStatusService.deleteByPedido(pedido);
		pedidoAnexoService.deleteByPedido(pedido, excluirAnexoBucket);
		pedidoLogService.deleteByPedido(pedido);
		pedidoEmailRepository.deleteByPedido(pedido);
		pedidoItemDadosService.deleteByPedido(pedido);
		pedidoItemService.deleteByPedido(pedido);
		pedidoNotificacaoRepository.deleteByPedido(pedido);
		pedidoAudioService.deleteByPedido(pedido);
		producaoPainelResumoRepository.deleteByPedidoId(pedido.getId());
		// Only the first WhatsApp atendimento linked to the pedido is looked up and removed.
		WhatsAppAtendimento atendimento = whatsAppAtendimentoRepository.findFirstByPedidoId(pedido.getId());
		if(atendimento!=null) {
			whatsAppAtendimentoRepository.delete(atendimento);
		}
		pedidoRepository.delete(pedido);
	}
	
	/**
	 * Removes the items but leaves the pedido and its other records in place.
	 */
	@Transactional
	public void deleteItens(Pedido pedido){
		pedidoItemService.deleteByPedido(pedido);
	}

}
