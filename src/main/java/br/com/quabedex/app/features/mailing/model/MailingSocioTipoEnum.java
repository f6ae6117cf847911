/*
 * Enum of four constants, FISICA, JURIDICA, EXTRANGEIRO and OUTROS.
 */
package br.com.quabedex.app.features.mailing.model;

public enum MailingSocioTipoEnum {
 
    FISICA,
    JURIDICA,
    EXTRANGEIRO,
    OUTROS
    
}
