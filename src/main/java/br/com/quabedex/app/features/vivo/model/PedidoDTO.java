/*
 * Serializable holder that pairs a pedido value with a consultant name through plain getters and
 * setters, with no checks of its own.
 */
package br.com.quabedex.app.features.vivo.model;

import java.io.Serializable;

public class PedidoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pedido;

	private String nomeConsultor;

	public String getPedido() {
		return pedido;
	}

	public void setPedido(String pedido) {
		this.pedido = pedido;
	}

	public String getNomeConsultor() {
		return nomeConsultor;
	}

	public void setNomeConsultor(String nomeConsultor) {
		this.nomeConsultor = nomeConsultor;
	}

}
