/*
 * Two constants, PROPRIETARIO_PEDIDO and ADM_PEDIDO, with no fields or methods.
 */
package br.com.quabedex.app.features.pedido.dto;

public enum PedidoTipoEncarteiramentoEnum {
	PROPRIETARIO_PEDIDO,
	ADM_PEDIDO;
}
