/*
 * Enum of four constants, ME, DEMAIS, EPP and NI, with no fields.
 */
package br.com.quabedex.app.features.mailing.model;

public enum MailingPorte {
    
    ME,
    DEMAIS,
    EPP,
    NI

}
