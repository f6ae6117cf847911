/*
 * Contact kinds for ClienteContato, persisted by name, so renames change stored values.
 */
package br.com.quabedex.app.features.cliente.model;

public enum TipoContatoEnum {
  TELEFONE,
  EMAIL
}
