/*
 * Read-only row shape for a native query that returns a client with one responsável, that user's
 * team and two tag strings. @Immutable keeps Hibernate from writing it back. Having only getters,
 * it is filled through field access.
 */
package br.com.quabedex.app.features.cliente.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;

/**
 * A client with one active responsável, its team and tags, read from native SQL for exports.
 */
@Entity
@Immutable
public class ClienteResponsavelDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This column must be unique per result row, because Hibernate hands back the same instance
	 * for rows that share an id within a session.
	 */
	@Id
	private Long id;

	private String cpfCnpj;

	private String tagCliente;

	private String nomeCliente;

	private String nomeResponsavel;

	private String loginResponsavel;

	private String nomeEquipe;

	private String tagUsuario;

	public Long getId() {
		return id;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public String getTagCliente() {
		return tagCliente;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public String getNomeResponsavel() {
		return nomeResponsavel;
	}

	public String getLoginResponsavel() {
		return loginResponsavel;
	}

	public String getNomeEquipe() {
		return nomeEquipe;
	}

	public String getTagUsuario() {
		return tagUsuario;
	}
}
