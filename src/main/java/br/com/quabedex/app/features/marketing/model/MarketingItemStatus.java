/*
 * Per-contact delivery states, stored by name in MarketingItem.status.
 */
package br.com.quabedex.app.features.marketing.model;

public enum MarketingItemStatus {

	AGUARDANDO,

	PROCESSANDO,

	ENVIADA,

	RECEBIDA,

	LIDA,

	RESPONDIDA,

	ERRO,

	INVALIDO,

	ERROR;

}
