/*
 * Holds a short item line made of an id, numero and nomeProduto. It is mapped as a JPA entity and
 * has only constructors and accessors.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigInteger;

@Entity
public class PedidoItemResumoLinhaDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private BigInteger id;
	private String numero;
	private String nomeProduto;

	public PedidoItemResumoLinhaDTO() {

	}

	/**
	 * Arguments follow field order: id, numero, nomeProduto. Both strings have the same type, so
	 * swapping them still compiles.
	 */
	public PedidoItemResumoLinhaDTO(BigInteger id, String numero, String nomeProduto) {
		this.id = id;
		this.numero = numero;
		this.nomeProduto = nomeProduto;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getNomeProduto() {
		return nomeProduto;
	}

	public void setNomeProduto(String nomeProduto) {
		this.nomeProduto = nomeProduto;
	}

	public BigInteger getId() {
		return id;
	}

	public void setId(BigInteger id) {
		this.id = id;
	}
}
