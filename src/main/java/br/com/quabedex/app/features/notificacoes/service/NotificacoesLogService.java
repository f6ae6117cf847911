/*
 * Writes notification log rows stamped with the current time for email sends, WhatsApp sends and
 * errors. Each row is saved at once through the log repository, and a bulk delete by structure is
 * also offered.
 */
package br.com.quabedex.app.features.notificacoes.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.model.NotificacoesLog;
import br.com.quabedex.app.features.notificacoes.model.NotificacoesTipoEnum;
import br.com.quabedex.app.features.notificacoes.repository.NotificacoesLogRepository;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NotificacoesLogService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private NotificacoesLogRepository notificacoesLogRepository;

	/**
	 * Error rows carry only the message text and are typed EMAIL, with no address or body.
	 */
	public void gravarErro(EstruturaUsuario eu, String erro) {
		NotificacoesLog l = new NotificacoesLog();
		l.setDataHora(LocalDateTime.now());
		l.setEstruturaUsuario(eu);
		l.setErro(erro);
		l.setTipo(NotificacoesTipoEnum.EMAIL);
		notificacoesLogRepository.save(l);
	}

	/**
	 * Records the address and the full HTML body sent; the returned entity is what the
	 * repository's save gives back.
	 */
	public NotificacoesLog gravarEmail(EstruturaUsuario eu, String email, String mensagem) {
		NotificacoesLog l = new NotificacoesLog();
		l.setDataHora(LocalDateTime.now());
		l.setEmail(email);
		l.setEstruturaUsuario(eu);
		l.setMensagem(mensagem);
		l.setTipo(NotificacoesTipoEnum.EMAIL);
		return notificacoesLogRepository.save(l);
	}

	/**
	 * Same shape as gravarEmail, but stores the destination number and is typed WHATSAPP.
	 */
	public NotificacoesLog gravarWhats(EstruturaUsuario eu, String numeroDestino, String mensagem) {
		NotificacoesLog l = new NotificacoesLog();
		l.setDataHora(LocalDateTime.now());
		l.setNumero(numeroDestino);
		l.setEstruturaUsuario(eu);
		l.setMensagem(mensagem);
		l.setTipo(NotificacoesTipoEnum.WHATSAPP);
		return notificacoesLogRepository.save(l);
	}

	/**
	 * Removes every log row whose user link belongs to the structure.
	 */
	public void deleteByEstrutura(Estrutura e) {
		notificacoesLogRepository.deleteByEstruturaUsuarioEstrutura(e);
	}

}
