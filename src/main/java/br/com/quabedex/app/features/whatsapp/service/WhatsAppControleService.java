/*
 * Keeps a log of WhatsAppControle rows, each recording a status a message reached, when it was
 * recorded, and whether it marks a new message. New rows always start with notificada false.
 * gravarNova records unconditionally, while gravarAlteracao records only a forward move in the
 * order given by WhatsAppStatusEnum.getStatusPosition. The finders read these rows back per
 * attendant or per attendance.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppControle;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppControleRepository;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WhatsAppControleService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppControleRepository whatsAppControleRepository;

	/**
	 * The notificada criterion is fixed to false, so this returns the attendant's rows not yet
	 * notified, filtered by nova.
	 */
	public List<WhatsAppControle> getNotificada(EstruturaUsuario euAtendente, boolean nova) {

		return this.whatsAppControleRepository.findByWhatsappMensagemWhatsappAtendimentoAtendenteAndNovaAndNotificada(euAtendente, nova, false);
	}

	public List<WhatsAppControle> getNova(Long waId) {

		return this.whatsAppControleRepository.findByWhatsappMensagemWhatsappAtendimentoIdAndNova(waId, true);
	}

	public List<WhatsAppControle> getAll(WhatsAppAtendimento wa) {

		// A null attendance yields an empty mutable list without querying.
		if (wa == null)
			return new ArrayList<>();

		return this.whatsAppControleRepository.findByWhatsappMensagemWhatsappAtendimento(wa);
	}

	@Transactional
	public void deleteByAtendimento(WhatsAppAtendimento wa) {

		this.whatsAppControleRepository.deleteByWhatsappMensagemWhatsappAtendimento(wa);
	}

	@Transactional
	public void delete(WhatsAppControle c) {

		// Any failure is caught and discarded, so callers get no signal whether the row was
		// removed.
		try {
			this.whatsAppControleRepository.delete(c);
		} catch (Exception e) {

		}
	}

	public void gravarAlteracao(WhatsAppMensagem wm, WhatsAppStatusEnum status) {
		// Example: if the message's current status has position 3 and the new status has position
		// 3 or lower, nothing is written; position 4 is written. The message's own status field is
		// not changed here.
		if (WhatsAppStatusEnum.getStatusPosition(wm.getStatus()) >= WhatsAppStatusEnum.getStatusPosition(status))
			return;

		this.gravar(wm, status, Boolean.FALSE);
	}

	public void gravarNova(WhatsAppMensagem wm, WhatsAppStatusEnum status) {
		this.gravar(wm, status, Boolean.TRUE);
	}

	public WhatsAppControle save(WhatsAppControle wc) {
		return this.whatsAppControleRepository.save(wc);
	}

	private void gravar(WhatsAppMensagem wm, WhatsAppStatusEnum status, Boolean nova) {

		// Save errors are caught and dropped, so a failed insert does not interrupt the caller.
		try {
			WhatsAppControle c = new WhatsAppControle();
			c.setDataHora(LocalDateTime.now());
			c.setNova(nova);
			c.setStatus(status);
			c.setWhatsappMensagem(wm);
			c.setNotificada(false);
			this.whatsAppControleRepository.save(c);
		} catch (Exception e) {
		}
	}

}
