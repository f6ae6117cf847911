/*
 * Three-way view filter; MailingFilter.initialize() sets selectedView to INDIFERENTE by default.
 */
package br.com.quabedex.app.features.mailing.repository.filter;

public enum MailingFilterViewEnum {
    SOMENTE_NAO_VISUALIZADOS,
    SOMENTE_VISUALIZADOS,
    INDIFERENTE
}
