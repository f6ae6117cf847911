/*
 * Two lead kinds: a hot lead, or a future return.
 */
package br.com.quabedex.app.features.pedido.service;

public enum LeadTypeEnum {
	HOT_LEAD, 
	RETORNO_FUTURO
}
