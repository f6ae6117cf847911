/*
 * Campaign lifecycle states, persisted by name in Marketing.status.
 */
package br.com.quabedex.app.features.marketing.model;

public enum MarketingStatus {

	EM_CRIACAO,

	PROCESSANDO,

	FINALIZADA,

	PAUSADA,

	ERRO;

}
