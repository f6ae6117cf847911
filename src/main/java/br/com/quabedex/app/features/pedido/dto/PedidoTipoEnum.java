/*
 * Three constants, COMERCIAL, POS_VENDA and WHATSAPP, with no behaviour.
 */
package br.com.quabedex.app.features.pedido.dto;

public enum PedidoTipoEnum {
	
	COMERCIAL,POS_VENDA,WHATSAPP ;
	

}
