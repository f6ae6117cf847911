package br.com.quabedex.app.features.pedido.model;

/**
 * Negotiation kind of a pedido: BASE or NOVO. Append new constants at the end if ordinals are
 * stored.
 */
public enum PedidoTipoNegociacaoEnum {
	BASE,
	NOVO
}
