/*
 * Opens a new WhatsApp attendance for a number on behalf of an attendant. It first refuses if the
 * number already has an open attendance. It then marks the WhatsApp record as handled by this
 * attendant, obtains and reopens an attendance, and finally either sends the first message or
 * records a note that none was sent.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;

import com.vaadin.flow.component.notification.Notification;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppCreateService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService;
	@Autowired
	private WhatsAppService whatsAppService;
	@Autowired
	private WhatsAppControleService whatsAppControleService;
	@Autowired
	private WhatsAppSendService whatsAppSendService;
	@Autowired
	private WhatsAppMensagemService whatsAppMensagemService;

	//@formatter:off
	public void criar(WhatsApp w, EstruturaUsuario eu, String cnpj, String mensagem, Pedido pedido) {
		
		List<WhatsAppAtendimento> abertos = this.whatsAppAtendimentoService.getAbertos(w);
		// Only the first open attendance is described. The message tells the caller either whom to
		// ask for closing or transfer, or that it is already in their own queue. The
		// BusinessException stops the method before anything is saved.
		if(!abertos.isEmpty()) {
			
			StringBuilder msg = new StringBuilder();
			msg.append("Já há um atendimento em aberto para este número");
			
			if(abertos.get(0).getPedido() != null) msg.append("\nAtendimento #"+abertos.get(0).getPedido().getNumero());
			
			if(!abertos.get(0).getAtendente().getId().equals(eu.getId())) {
				msg.append("\nUsuário "+abertos.get(0).getAtendente().getUsuario().getLogin());
				msg.append("\nSolicite o encerramento do atendimento atual ou a transferencia do atendimento.");
			}else {
				msg.append("\nEste atendimento já está na sua fila.");
			}
			
			throw new BusinessException(msg.toString());
		}
		w.setCnpjEscolhido(cnpj);
		w.setUltimoAtendente(eu);
		w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		this.whatsAppService.save(w);

		WhatsAppAtendimento wa = this.whatsAppAtendimentoService.getAndCreate(w, pedido);
		wa.setDataHoraTransferencia(LocalDateTime.now());
		wa.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
		wa.setFechado(false);
		wa.setFechadoInatividade(false);
		
		// The saved instance is kept, since the send and note calls below work with it.
		wa = this.whatsAppAtendimentoService.save(wa);
		
		try {
			
			WhatsAppMensagem wm;
			if(mensagem != null && !mensagem.isEmpty()) {
				
				// Accounts on the official API send the text through sendTemplate, others as a
				// plain text message; either way the returned message gets a new ENVIADA control
				// row.
				if(w.getWhatsappConta().getApiOficial()) {
					wm = this.whatsAppSendService.sendTemplate(wa, eu, mensagem);
				}else {
					wm = this.whatsAppSendService.sendMessageText(wa, eu, mensagem);
				}
				this.whatsAppControleService.gravarNova(wm, WhatsAppStatusEnum.ENVIADA);
			}else {
				// A null or empty message sends nothing and leaves a note on the attendance
				// instead.
				this.whatsAppMensagemService.inserirAnotacao(wa, eu, "Criado atendimento sem enviar mensagem.");
			}
		} catch (Exception e) {
			// Send errors are shown as a notification and not rethrown, so the WhatsApp and
			// attendance changes saved above remain.
			Notification.show(e.getMessage());
		}
	}
	//@formatter:on
}
