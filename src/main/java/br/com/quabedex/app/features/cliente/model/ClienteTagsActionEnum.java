/*
 * Four tag action constants with no fields or behavior. Their ordinal() follows declaration order.
 */
package br.com.quabedex.app.features.cliente.model;

public enum ClienteTagsActionEnum {
  INSERIR,
  SOBREPOR,
  EXCLUIR,
  LIMPAR
}
