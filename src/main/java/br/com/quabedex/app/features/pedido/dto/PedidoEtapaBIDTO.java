/*
 * Holds one stage row from a native SQL query for the BI export. Per its class comment, it is
 * mapped as an @Entity only so the query can return it, with no table of its own.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * A stage as the BI integration exports it, read by native SQL (PedidoEtapaRepositoryImpl.findForBi); not a stored table.
 */
@Entity
public class PedidoEtapaBIDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	/**
	 * A plain id column rather than a relation, so reading it loads no Estrutura.
	 */
	private Long estruturaId;

	private String nome;

	/**
	 * A wrapper type, so a null from the query stays null instead of becoming false.
	 */
	private Boolean ativo;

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
}
