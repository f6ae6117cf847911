/*
 * Two operation kinds, DEBITO and CREDITO, as plain constants with no fields or methods.
 */
package br.com.quabedex.app.features.serasa.model;

public enum SerasaTipoOperacao {
  DEBITO,
  CREDITO
}
