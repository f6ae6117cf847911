/*
 * Two consultation kinds, COM_PROTESTO and SEM_PROTESTO, as plain constants with no fields or
 * methods.
 */
package br.com.quabedex.app.features.serasa.model;

public enum SerasaTipoConsultaEnum {
  COM_PROTESTO,
  SEM_PROTESTO
}
