/*
 * Lists the two recipients an order notification can target.
 */
package br.com.quabedex.app.features.pedido.model;

public enum PedidoNotificacaoQuem {
	PROPRIETARIO_PEDIDO,
	ME_NOTIFICAR
}
