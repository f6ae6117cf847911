/*
 * Holds a cell's totals. Both fields are boxed and start null, so code that adds to them must set
 * them to zero first.
 */
package br.com.quabedex.app.features.producaopainel.service;

import java.io.Serializable;

/**
 * Running quantity and value of one production panel cell.
 */
public class ValorQtde implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer quantidade;

	private Double valor;

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

}
