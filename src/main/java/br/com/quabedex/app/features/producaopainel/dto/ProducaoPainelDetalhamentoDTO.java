/*
 * Holds one row of an order-detail query. Its fields are filled from the columns of that query and
 * it carries no relations.
 */
package br.com.quabedex.app.features.producaopainel.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * One order of a dashboard detail box, with its summed value and quantity.
 * Mapped as a JPA entity so query rows can be bound to it.
 */
@Entity
public class ProducaoPainelDetalhamentoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be unique within one result, because JPA keeps one instance per id in a persistence
	 * context. Two rows with the same id would come back as the same object.
	 */
	@Id
	private Long id;

	private String numero;

	private String cpfCnpj;

	private String nomeCliente;

	private String loginUsuario;

	/**
	 * Queue name as text, as returned by the query.
	 */
	private String fila;

	private Double valor;

	private Integer quantidade;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
	}

	public String getLoginUsuario() {
		return loginUsuario;
	}

	public void setLoginUsuario(String loginUsuario) {
		this.loginUsuario = loginUsuario;
	}

	public String getFila() {
		return fila;
	}

	public void setFila(String fila) {
		this.fila = fila;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

}
