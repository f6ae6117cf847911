/*
 * Spring service that hands phone checks to WhatsAppHaveService, NaoPerturbeService and
 * TrescxChamadaService. The set-based temWhats runs asynchronously: the caller returns at once,
 * and the updated set reaches the listener on the executor thread rather than the caller's thread,
 * so a listener that touches shared state has to handle that itself.
 */
package br.com.quabedex.app.features.shared.service;

import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.naoperturbe.service.NaoPerturbeService;
import br.com.quabedex.app.features.trescx.service.TrescxChamadaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;

import java.io.Serializable;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Phone checks used by the contact screens: WhatsApp presence, do-not-disturb, and recording 3CX
 * calls.
 */
@Service
public class TelefoneService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppHaveService whatsAppHaveService;

	@Autowired
	private NaoPerturbeService naoPerturbeService;

	@Autowired
	private TrescxChamadaService trescxChamadaService;

	public Boolean temWhats(String numero) {
		return whatsAppHaveService.have(numero);
	}

	/**
	 * Runs on the asyncDefault executor: sets temWhats on each phone contact, then passes the same
	 * set to the listener.
	 */
	@Async("asyncDefault")
	public void temWhats(Set<ClienteContato> contatos, Consumer<Set<ClienteContato>> listener) {
		// Renames the pooled thread, and the name stays for any later task that runs on it.
		Thread.currentThread().setName("asyncDefault-telefone-tem-whats");
		for (ClienteContato cc : contatos) {
			// Only TELEFONE contacts with a value are checked; all other contacts keep their
			// current temWhats.
			if (TipoContatoEnum.TELEFONE.equals(cc.getTipo()) && cc.getValor() != null) {
				// Calls the single-number overload directly, so the checks run one after another
				// on this thread.
				cc.setTemWhats(temWhats(cc.getValor()));
			}
		}
		// Runs after the loop, so if any check throws, the listener is not called.
		listener.accept(contatos);
	}

	public boolean isNaoPerturbe(String numero) {
		return naoPerturbeService.isNaoPerturbe(numero);
	}

	public void gravarChamada3cx(EstruturaUsuario eu, String numero, String cpfCnpj, Long atividadeId) {
		trescxChamadaService.gravarChamada3cx(eu, numero, cpfCnpj, atividadeId);
	}
}
