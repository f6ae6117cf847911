/*
 * Serializable payload that pairs a user structure (EstruturaUsuario) with a notification text and
 * a subject, passed as a whole by BroadcastNotification.broadcast to every registered listener.
 */
package br.com.quabedex.app.features.broadcast.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.io.Serializable;

/**
 * Plain mutable bean with no validation, so any field may be null when it reaches listeners.
 */
public class BroadcastNotificationDTO implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private EstruturaUsuario estruturaUsuario;
	
	private String notificacao;
	
	private String assunto;

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public String getNotificacao() {
		return notificacao;
	}

	public void setNotificacao(String notificacao) {
		this.notificacao = notificacao;
	}

	public String getAssunto() {
		return assunto;
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

}
