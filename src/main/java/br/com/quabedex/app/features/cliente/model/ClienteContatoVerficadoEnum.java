/*
 * Contact verification states, persisted by name, so renames change stored values.
 */
package br.com.quabedex.app.features.cliente.model;

public enum ClienteContatoVerficadoEnum {
  NAO_VERIFICADO,
  VALIDO,
  INVALIDO,
  NAO_PERTENCE_EMPRESA,
  NAO_PERTURBE
}
