/*
 * Serializable holder for a billing summary: two Double totals plus a list of
 * WhatsMoorseBillingItemDTO items, set and read only through its getters and setters.
 */
package br.com.quabedex.app.features.whatsapp.dto;

import java.io.Serializable;
import java.util.List;

public class WhatsMoorseBillingDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Boxed Double, so either total can be null when unset; callers must check before unboxing.
	 */
	private Double valorTotal;
	private Double minimoMensal;
	private List<WhatsMoorseBillingItemDTO> itens;
	
	public Double getValorTotal() {
		return valorTotal;
	}
	public void setValorTotal(Double valorTotal) {
		this.valorTotal = valorTotal;
	}
	public Double getMinimoMensal() {
		return minimoMensal;
	}
	public void setMinimoMensal(Double minimoMensal) {
		this.minimoMensal = minimoMensal;
	}
	public List<WhatsMoorseBillingItemDTO> getItens() {
		return itens;
	}
	public void setItens(List<WhatsMoorseBillingItemDTO> itens) {
		this.itens = itens;
	}

}
