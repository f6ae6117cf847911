/*
 * Channel a campaign uses, stored by name in Marketing.tipo.
 */
package br.com.quabedex.app.features.marketing.model;

public enum MarketingTipo {

	EMAIL,

	SMS,

	WHATSAPP

}
