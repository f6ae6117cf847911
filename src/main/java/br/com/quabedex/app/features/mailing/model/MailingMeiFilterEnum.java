/*
 * Enum with two constants, SOMENTE_MEI and IGNORAR_MEI, and no fields.
 */
package br.com.quabedex.app.features.mailing.model;

public enum MailingMeiFilterEnum {

    SOMENTE_MEI,
    IGNORAR_MEI,

}
