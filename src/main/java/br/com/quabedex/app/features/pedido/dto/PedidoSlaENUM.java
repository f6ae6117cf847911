/*
 * Two constants, NO_PRAZO and FORA_DO_PRAZO, with no fields or methods.
 */
package br.com.quabedex.app.features.pedido.dto;

public enum PedidoSlaENUM {
	NO_PRAZO, FORA_DO_PRAZO
}
