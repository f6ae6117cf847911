/*
 * Fixed set of two constants, with no extra data or behaviour attached to them.
 */
package br.com.quabedex.app.features.cobranca.model;

public enum ProprietarioEnum {
   JERIAM,
   RICARDO
}
