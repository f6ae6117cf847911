package br.com.quabedex.app.features.cliente.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;

/**
 * A client id and its tags, read from native SQL when running client triggers.
 */
@Entity
@Immutable
public class ClienteLastOrderDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	private String tags;

	public Long getId() {
		return id;
	}

	public String getTags() {
		return tags;
	}
}
