/*
 * Plain carrier for one billing statement line, with no JPA mapping and no logic; every field is a
 * wrapper type and may be null.
 */
package br.com.quabedex.app.features.whatsapp.dto;

import java.io.Serializable;

/**
 * One line of a Moorse billing statement: message type, quantity, unit and total price.
 */
public class WhatsMoorseBillingItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tipo;

	private Integer quantidade;

	/**
	 * Prices are Double, so sums over many lines can show binary rounding; valorTotal is stored as
	 * given and is not computed from quantity times unit price.
	 */
	private Double valorUnitario;

	private Double valorTotal;

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	public Double getValorUnitario() {
		return valorUnitario;
	}

	public void setValorUnitario(Double valorUnitario) {
		this.valorUnitario = valorUnitario;
	}

	public Double getValorTotal() {
		return valorTotal;
	}

	public void setValorTotal(Double valorTotal) {
		this.valorTotal = valorTotal;
	}
}
