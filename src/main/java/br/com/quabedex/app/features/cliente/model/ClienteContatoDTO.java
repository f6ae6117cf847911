/*
 * Read-only entity for native query rows. @Immutable makes Hibernate skip dirty checks, and with
 * no setters the fields come only from the query's columns.
 */
package br.com.quabedex.app.features.cliente.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;

/**
 * A client contact with its client's document, name and tags, read from native SQL for exports.
 */
@Entity
@Immutable
public class ClienteContatoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The query must give each row a distinct id, because Hibernate keeps one instance per id in a
	 * session and repeats it for duplicate ids.
	 */
	@Id
	private Long id;

	private String cpfCnpj;

	private String nome;

	private String tags;

	private String tipo;

	private String valor;

	private Integer nivelRelevancia;

	/**
	 * verificado arrives as text, not as a boolean.
	 */
	private String verificado;

	public Long getId() {
		return id;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public String getNome() {
		return nome;
	}

	public String getTags() {
		return tags;
	}

	public String getTipo() {
		return tipo;
	}

	public String getValor() {
		return valor;
	}

	public Integer getNivelRelevancia() {
		return nivelRelevancia;
	}

	public String getVerificado() {
		return verificado;
	}
}
