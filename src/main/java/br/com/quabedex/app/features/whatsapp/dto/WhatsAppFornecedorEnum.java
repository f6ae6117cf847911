/*
 * Provider choices; WhatsAppConta stores the chosen constant by its name.
 */
package br.com.quabedex.app.features.whatsapp.dto;

public enum WhatsAppFornecedorEnum {
	
	NEO,
	MOORSE,
	META;

}
