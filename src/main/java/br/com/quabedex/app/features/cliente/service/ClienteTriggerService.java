/*
 * Stores client triggers owned by a structure user and runs them in triggerProcess. For each
 * active trigger, an activity (Pedido) is created for every client the trigger selects. Assignees
 * are the structure users carrying the trigger's user tag, or the structure's master user when
 * none match. Clients are handed to the assignees in rotation. Name searches and counts fall back
 * to unfiltered queries when the name is null or empty, so page totals stay consistent.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.ClienteLastOrderDTO;
import br.com.quabedex.app.features.cliente.model.ClienteTrigger;
import br.com.quabedex.app.features.cliente.repository.ClienteTriggerRepository;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoService;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ClienteTriggerService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ClienteTriggerRepository clienteTriggerRepository;
	
	@Autowired
	private ClienteService clienteService;
	
	@Autowired
	private PedidoService pedidoService;
	
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;

	/**
	 * The name filter is a substring match; a null or empty name returns all triggers of the
	 * structure.
	 */
	public List<ClienteTrigger> getByEstrutura(Estrutura estrutura, String nome, Pageable pageable) {
		if (nome != null && !nome.isEmpty()) {
			return clienteTriggerRepository.findByEstruturaUsuarioEstruturaAndNomeContains(estrutura, nome, pageable);
		}
		return clienteTriggerRepository.findByEstruturaUsuarioEstrutura(estrutura, pageable);
	}

	public List<ClienteTrigger> getByEstrutura(Estrutura estrutura) {
		return clienteTriggerRepository.findByEstruturaUsuarioEstrutura(estrutura);
	}
	
	public long countByEstrutura(Estrutura estrutura, String nome) {
		if (nome != null && !nome.isEmpty()) {
			return clienteTriggerRepository.countByEstruturaUsuarioEstruturaAndNomeContains(estrutura, nome);
		}
		return clienteTriggerRepository.countByEstruturaUsuarioEstrutura(estrutura);
	}

	/**
	 * The owner and creation date are filled only when absent, so saving an existing trigger keeps
	 * its original owner and date.
	 */
	@Transactional
	public ClienteTrigger save(ClienteTrigger clienteTrigger, EstruturaUsuario eu) {
		if (clienteTrigger.getEstruturaUsuario() == null) {
			clienteTrigger.setEstruturaUsuario(eu);
		}
		if (clienteTrigger.getDataCriacao() == null) {
			clienteTrigger.setDataCriacao(LocalDate.now());
		}
		return clienteTriggerRepository.save(clienteTrigger);
	}

	@Transactional
	@Modifying
	public void delete(ClienteTrigger clienteTrigger) {
		clienteTriggerRepository.delete(clienteTrigger);
	}
	
	/**
	 * Trigger owners, assignees and clients all come from the structure of the trigger's
	 * EstruturaUsuario. Each activity is saved separately through pedidoService.salvar.
	 */
	public void triggerProcess() {
		List<ClienteTrigger> triggers = clienteTriggerRepository.findByAtivo(true);
		for (ClienteTrigger trigger : triggers) {
			List<EstruturaUsuario> lEu = estruturaUsuarioService.getByUserTag(trigger.getEstruturaUsuario().getEstrutura(), trigger.getTagUsuario());
			// When no user carries the tag, the assignee list holds the single master user, so
			// every client goes to that user.
			if (lEu.size()<=0) {
				lEu = Arrays.asList(estruturaUsuarioService.getMasterEstrutura(trigger.getEstruturaUsuario().getEstrutura()));
			}
			List<ClienteLastOrderDTO> clientForTrigger = clienteService.getByTrigger(trigger.getEstruturaUsuario().getEstrutura(), trigger);
			// ind rotates through the assignees. With three users and five clients, the
			// assignments are indices 0, 1, 2, 0, 1.
			int ind = 0;
			for (ClienteLastOrderDTO clienteLastOrderDTO : clientForTrigger) {
				// Wraps the index back to zero before use, so lEu.get never goes past the list.
				ind = ind >= lEu.size() ? 0 : ind;
				Pedido pedido = new Pedido();
				// The full Cliente is loaded by the DTO's id, because the activity needs the
				// entity, not the summary row.
				pedido.setCliente(clienteService.getById(clienteLastOrderDTO.getId()));
				// The note records the trigger name, its day count and its client tags, so the
				// activity shows which trigger created it.
				pedido.setComplementos("Atividade criada pelo gatilho "  + trigger.getNome() + "\n Periodo: " + trigger.getDias() + " sem contato\n Tags: " + trigger.getTagsCliente());
				pedido.setEstruturaUsuario(lEu.get(ind));
				pedido.setTags(trigger.getTagsAtividade());
				pedido.setPedidoTipo(trigger.getTipo());
				pedidoService.salvar(pedido);
				ind++;
			}
		}
	}
}
