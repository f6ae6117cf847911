/*
 * Fixed set of filter choices; the constants carry no data or behaviour.
 */
package br.com.quabedex.app.features.whatsapp.dto;

public enum WhatsAppFiltroEnum {
	
	TODOS,
	CADASTROS_COMPLETOS,
	CADASTROS_INCOMPLETOS,
	ATENDENTE,
	ETAPA,
	MAIS_10MINUTOS;

}
