package br.com.quabedex.app.features.notificacoes.model;

/**
 * Channel through which a logged notification was sent.
 */
public enum NotificacoesTipoEnum {
	EMAIL, WHATSAPP
}
