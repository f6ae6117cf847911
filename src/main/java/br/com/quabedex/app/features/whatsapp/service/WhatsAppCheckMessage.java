package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppControle;
import br.com.quabedex.commons.SleepUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppCheckMessage implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private WhatsAppControleService whatsAppControleService;
	
	/**
	 * Stop flags of the atendente loops, one per EstruturaUsuario id. detachWa is still one flag
	 * for every atendimento loop.
	 */
	private final Map<Long, Boolean> detachEu = new ConcurrentHashMap<>();
	private volatile Boolean detachWa = false;
	
	/**
	 * Ativa ou desativa a leitura por euAtendente
	 * @param detachEu
	 */
	public void setDetachEu(EstruturaUsuario eu, Boolean detachEu) {
		this.detachEu.put(eu.getId(), detachEu);
	}
	
	/**
	 * Ativa ou desativa a leitura de um Whatsapp Atendimento
	 * @param detachWa
	 */
	public void setDetachWa(Boolean detachWa) {
		this.detachWa = detachWa;
	}
	
	/**
	 * Verifica se houve novas mensagens controle por atendimento
	 * @param wa
	 */
	@Async("asyncDefault")
	public void checkNewMessages(WhatsAppAtendimento wa, Consumer<WhatsAppControle> listener) {
		// The thread is renamed with the id so each polling loop can be identified.
		Thread.currentThread().setName("asyncDefault-checkNewMessages-wa-"+wa.getId());
		// Polls every 5 seconds until detachWa is set.
		while (!detachWa) {
			try {
				List<WhatsAppControle> lm = whatsAppControleService.getAll(wa);
				for (WhatsAppControle c : lm) {
					listener.accept(c);
					// A controle is deleted only after the listener returns. If the listener
					// throws, it stays and is delivered again on the next pass.
					whatsAppControleService.delete(c);
				}
				SleepUtil.inSeconds(5);
			}catch(Exception e) {
				SleepUtil.inSeconds(5);

			}
		}
	}

	/**
	 * verifica se havia novas mensagens por atendente
	 * @param euAtendente
	 */
	@Async("asyncDefault")
	public void checkNewMessages(EstruturaUsuario euAtendente, Consumer<WhatsAppControle> listener) {
		Thread.currentThread().setName("asyncDefault-checkNewMessages-eu-"+euAtendente.getId());
		while (!detachEu.getOrDefault(euAtendente.getId(), true)) {
			try {
				List <WhatsAppControle> lm = whatsAppControleService.getNotificada(euAtendente, true);
				for (WhatsAppControle c: lm) {
					// Marked notified and saved before the listener runs, so a failing listener
					// does not cause redelivery.
					c.setNotificada(true);
					whatsAppControleService.save(c);
					listener.accept(c);
				}
				SleepUtil.inSeconds(5);
			}catch(Exception e) {
				SleepUtil.inSeconds(5);

			}
		}
	}
}
