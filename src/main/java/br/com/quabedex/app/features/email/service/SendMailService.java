/*
 * Delivers e-mails through MailerSender one recipient at a time, from either the structure's
 * configured sender address or a fixed no-reply address, and writes an EmailLog per recipient. The
 * three send entry points, marked to run on the asyncDefault executor, choose the sender and all
 * end in sendMailerSend. There, errors for a given address do not escape the loop: a send error is
 * stored in that address's log, and any other failure is only written to the logger.
 */
package br.com.quabedex.app.features.email.service;

import br.com.quabedex.app.features.email.model.EmailLog;
import br.com.quabedex.app.features.email.repository.EmailLogRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.commons.ValidationUtil;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Classe para o envio de e-mail.
 * 
 */
@Service
public class SendMailService implements Serializable{
	
	private static final long serialVersionUID = 1L;

	@Autowired
	private EmailLogRepository repository;

	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	
	@Async("asyncDefault")
	public void sendWithClientEmail(EstruturaUsuario eu, final Set<String> listaEmail, final String assunto, final String mensagem) {
		// A null or empty configured sender falls back to the no-reply address.
		String emailSendler = this.estruturaComplementoService
				.getComplementos(eu.getEstrutura())
				.getEmailSendler();
		if(emailSendler == null || emailSendler.isEmpty())
			emailSendler = "noreply@notify.example";
		this.sendMailerSend(eu, emailSendler, listaEmail, assunto, mensagem);
	}
	
	@Async("asyncDefault")
	public void sendNoReply(final EstruturaUsuario eu, final String listaEmail, final String assunto, final String mensagem) {
		// The comma-separated list is split and filtered by getEmails before sending.
		this.sendMailerSend(eu, "noreply@notify.example", getEmails(listaEmail), assunto, mensagem);
	}

	@Async("asyncDefault")
	public void sendNoReply(EstruturaUsuario eu, final Set<String> listaEmail, final String assunto, final String mensagem) {
		this.sendMailerSend(eu, "noreply@notify.example", listaEmail, assunto, mensagem);
	}

	@Async("asyncDefault")
	private void sendMailerSend(EstruturaUsuario eu, final String emailFrom, final Set<String> listaEmail, final String assunto, final String mensagem) {	
		// Each address is sent on its own, so one failing address does not stop the others, and
		// each gets its own log entry with success or the exception message.
		for (final String email : listaEmail) {
			try {
				final EmailLog el = new EmailLog();
				el.setAssunto(assunto);
				el.setDestinatarios(email);
				el.setDataHoraEnvio(LocalDateTime.now());
				el.setEstruturaUsuario(eu);
				el.setMensagem(mensagem);
				try {
					this.sendMailSendler(emailFrom, email, assunto, mensagem);
					el.setSucesso(Boolean.TRUE);
				} catch (Exception ex) {
					el.setSucesso(Boolean.FALSE);
					el.setErro(ex.getMessage());
				}
				//o log só é gravado quando há usuário
				if(eu != null)
					this.repository.save(el);
			} catch (Exception e) {
				// Reached when building or saving the log fails; the loop continues with the next
				// address.
				LoggerFactory.getLogger(SendMailService.class).error("ERRO ENVIO E-MAIL: " + e.getMessage());
			}
		}
	}

	/**
	 * Creates a new MailerSender for every message and lets its exceptions reach the caller, where
	 * sendMailerSend records them.
	 */
	public void sendMailSendler (final String emailFrom, final String email, final String assunto, final String mensagem) throws Exception {
		new MailerSender().send(emailFrom, email, assunto, mensagem);
	}
	
	/**
	 * Splits on commas, trims each piece and keeps only those passing ValidationUtil.isValidEmail;
	 * the set keeps an address listed twice only once.
	 */
	private Set<String> getEmails(final String listaEmail){
		final Set<String> lista = new HashSet<String>();
		final String[] arr = listaEmail.split(",");
		for (String email : arr) {
			email = email.trim();
			if(ValidationUtil.isValidEmail(email))
				lista.add(email);
		}
		return lista;
	}
}
