/*
 * Holds a flat record: an id, estruturaId, nome, the three Boolean flags ativo, sincronizavel and
 * editavel, slaHoras, and the two strings origem and pedidoTipo. It is marked as a JPA entity so
 * the persistence provider can map rows onto it, and it has only accessors, with no checks on any
 * value.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

@Entity
public class PedidoEtapaSimpleDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No generation strategy is declared, so the id must already hold a value when the row is read
	 * or persisted.
	 */
	@Id
	private Long id;
	private Long estruturaId; // PedidoEstrutura id
	private String nome;
	/**
	 * These three flags are boxed, so each may be null rather than false, and unboxing a null one
	 * throws.
	 */
	private Boolean ativo;
	private Boolean sincronizavel;
	private Boolean editavel;
	private Integer slaHoras;
	private String origem;
	private String pedidoTipo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getEstruturaId() {
		return estruturaId;
	}

	public void setEstruturaId(Long estruturaId) {
		this.estruturaId = estruturaId;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public Boolean getSincronizavel() {
		return sincronizavel;
	}

	public void setSincronizavel(Boolean sincronizavel) {
		this.sincronizavel = sincronizavel;
	}

	public Boolean getEditavel() {
		return editavel;
	}

	public void setEditavel(Boolean editavel) {
		this.editavel = editavel;
	}

	public Integer getSlaHoras() {
		return slaHoras;
	}

	public void setSlaHoras(Integer slaHoras) {
		this.slaHoras = slaHoras;
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public String getPedidoTipo() {
		return pedidoTipo;
	}

	public void setPedidoTipo(String pedidoTipo) {
		this.pedidoTipo = pedidoTipo;
	}

}
