/*
 * Names the three message kinds: ENVIADA, RECEBIDA and ANOTACAO.
 */
package br.com.quabedex.app.features.whatsapp.model;

public enum WhatsAppMensagemTipoEnum {
	ENVIADA,RECEBIDA,ANOTACAO
}
