/*
 * Holds one item row: a BigInteger id, nomeProduto, quantidade, valor, numero, the
 * compromissoMensal flag and quantosMegas. It is mapped as a JPA entity and has only constructors,
 * getters and setters.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;

@Entity
public class PedidoItemPropostaDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private BigInteger id;
	private String nomeProduto;
	private Integer quantidade;
	/**
	 * BigDecimal keeps the amount exact. Use compareTo for comparison, because equals also checks
	 * scale, so 10.0 and 10.00 are not equal.
	 */
	private BigDecimal valor;

	private String numero;

	private Boolean compromissoMensal;
	
	/**
	 * The all-argument constructor does not set this field, so it stays null until setQuantosMegas
	 * is called.
	 */
	private Integer quantosMegas;
	
	public PedidoItemPropostaDTO() {

	}

	/**
	 * Parameter order differs from field order because numero comes before valor. For example, new
	 * PedidoItemPropostaDTO(id, nome, 2, "A1", new BigDecimal("9.90"), true) stores "A1" in numero
	 * and 9.90 in valor.
	 */
	public PedidoItemPropostaDTO(BigInteger id, String nomeProduto, Integer quantidade, String numero, BigDecimal valor,
			Boolean compromissoMensal) {
		this.id = id;
		this.nomeProduto = nomeProduto;
		this.quantidade = quantidade;
		this.valor = valor;
		this.numero = numero;
		this.compromissoMensal = compromissoMensal;
	}

	

	public BigInteger getId() {
		return id;
	}

	public void setId(BigInteger id) {
		this.id = id;
	}

	public String getNomeProduto() {
		return nomeProduto;
	}

	public void setNomeProduto(String nomeProduto) {
		this.nomeProduto = nomeProduto;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public Boolean getCompromissoMensal() {
		return compromissoMensal;
	}

	public void setCompromissoMensal(Boolean compromissoMensal) {
		this.compromissoMensal = compromissoMensal;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public Integer getQuantosMegas() {
		return quantosMegas;
	}

	public void setQuantosMegas(Integer quantosMegas) {
		this.quantosMegas = quantosMegas;
	}
	
}
