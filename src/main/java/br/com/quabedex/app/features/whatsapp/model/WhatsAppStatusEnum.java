/*
 * Message delivery statuses, with helpers that map each status to an icon and a rank.
 */
package br.com.quabedex.app.features.whatsapp.model;

import com.vaadin.flow.component.html.Image;

public enum WhatsAppStatusEnum {
	PENDENTE,
	ENVIADA,
	RECEBIDA,
	LIDA,
	RESPONDIDA,
	ERRO;

	/**
	 * RESPONDIDA has no icon and returns null; a null status throws NullPointerException at the
	 * switch.
	 */
	public static Image getImage(WhatsAppStatusEnum status) {
		switch (status) {
		case PENDENTE:
			return new Image("images/time.png", "");
		case ENVIADA:
			return new Image("images/check_simples.png", "");
		case LIDA:
			return new Image("images/double_check_azul.png", "");
		case RECEBIDA:
			return new Image("images/double_check_cinza.png", "");
		case ERRO:
			return new Image("images/error.png", "");
		default:
			return null;
		}
	}
	
	/**
	 * Ranks the normal progression from 1 to 5, e.g. LIDA 4 over RECEBIDA 3; ERRO falls to 0.
	 */
	public static Integer getStatusPosition(WhatsAppStatusEnum status) {
		switch (status) {
		case PENDENTE:
			return 1;
		case ENVIADA:
			return 2;
		case RECEBIDA:
			return 3;
		case LIDA:
			return 4;
		case RESPONDIDA:
			return 5;
		default:
			return 0;
		}
	}
}
