/*
 * Content kinds a message can carry: text, media, templates, lists and buttons.
 */
package br.com.quabedex.app.features.whatsapp.model;

public enum WhatsAppContentTipoEnum {
	
	TEXTO,
	ARQUIVO,
	IMAGEM,
	VIDEO,
	AUDIO,
	BUTTONS,
	PDF,
	TEMPLATE,
	CONTATO,
	LISTA,
	INTERACTIVE_BUTTONS,
	INTERACTIVE_LIST;

}
