/*
 * Lists the three channels an order notification can use.
 */
package br.com.quabedex.app.features.pedido.model;

public enum PedidoNotificacaoEnum {
	EMAIL,
	NOTIFICACAO,
	WHATSAPP
}
