/*
 * Lists the two kinds of order item, LINHAS and OUTROS.
 */
package br.com.quabedex.app.features.pedido.model;

public enum PedidoItemTipoEnum {
	LINHAS,
	OUTROS
}
