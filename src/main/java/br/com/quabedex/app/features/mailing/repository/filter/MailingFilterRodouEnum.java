/*
 * Three-way filter value; MailingFilter.initialize() uses INDIFERENTE as the default for
 * enriquecimento, oportunidade and prospectBi.
 */
package br.com.quabedex.app.features.mailing.repository.filter;

public enum MailingFilterRodouEnum {
	RODOU,
	NAO_RODOU,
	INDIFERENTE;
}
