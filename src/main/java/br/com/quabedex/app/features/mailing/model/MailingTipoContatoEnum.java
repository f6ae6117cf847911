/*
 * Contact kinds, stored by constant name in MailingContato.tipo.
 */
package br.com.quabedex.app.features.mailing.model;

public enum MailingTipoContatoEnum {

    TELEFONE, 
    EMAIL,
    FACEBOOK, 
    LINKEDIN,
    TWITTER, 
    INSTAGRAM
 
}
