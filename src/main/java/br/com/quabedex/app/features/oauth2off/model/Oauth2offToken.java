/*
 * Maps a JPA entity that stores one token string with a valido flag. Per its class comment, the
 * oauth2off validation accepts the token only while that flag is true.
 */
package br.com.quabedex.app.features.oauth2off.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A token accepted by the oauth2off validation while valido is true.
 */
@Entity
@DynamicUpdate
public class Oauth2offToken implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The unique constraint lets a token string appear once; a second insert with the same string
	 * fails in the database.
	 */
	@Column(unique = true)
	private String token;

	/**
	 * A Boolean wrapper, so it can be null as well as false. Per the class comment, neither null
	 * nor false is accepted.
	 */
	private Boolean valido;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Boolean getValido() {
		return valido;
	}

	public void setValido(Boolean valido) {
		this.valido = valido;
	}

}
