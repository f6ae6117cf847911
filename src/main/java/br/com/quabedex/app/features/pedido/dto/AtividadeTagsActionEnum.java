/*
 * Four constants, INSERIR, SOBREPOR, EXCLUIR and LIMPAR, with no fields or methods.
 */
package br.com.quabedex.app.features.pedido.dto;

public enum AtividadeTagsActionEnum {
	INSERIR, SOBREPOR, EXCLUIR, LIMPAR
}
