/*
 * JPA entity that maps a unique hash to a text list of estrutura ids. @DynamicUpdate makes updates
 * write only the changed columns.
 */
package br.com.quabedex.app.features.tokens.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * An access token (hash) valid for the estruturas listed in listaEstruturaId (comma-separated ids).
 */
@Entity
@DynamicUpdate
public class Tokens implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Two rows cannot share a hash, so inserting a duplicate fails in the database.
	 */
	@Column(unique = true)
	private String hash;

	/**
	 * Stored as one TEXT string such as "3,8,15" rather than as a relation, so readers must split
	 * and parse it themselves.
	 */
	@Column(columnDefinition = "TEXT")
	private String listaEstruturaId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getListaEstruturaId() {
		return listaEstruturaId;
	}

	public void setListaEstruturaId(String listaEstruturaId) {
		this.listaEstruturaId = listaEstruturaId;
	}

}
