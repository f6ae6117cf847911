/*
 * Maps a row of cliente_tag holding a tag text, the estrutura it belongs to and a usuario. The tag
 * is declared @NotNull for Bean Validation, so validating a tag whose text is null fails before it
 * reaches the database. Equality and hashing use the id and fall back to the instance while the
 * tag is unsaved.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A tag of an estrutura's client catalogue. Equal by id, so a fetched tag matches a preselected one.
 */
@Entity
@DynamicUpdate
@Table(name = "cliente_tag")
public class ClienteTag implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Estrutura estrutura;

	@NotNull
	private String tag;

	@ManyToOne
	private Usuario usuario;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A null id returns false here even against another unsaved tag, so unsaved tags are equal
		// only to themselves.
		if (!(obj instanceof ClienteTag other) || id == null) {
			return false;
		}
		return Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		// The identity hash for unsaved tags keeps hashCode consistent with equals. Once the id is
		// set, the hash becomes id.hashCode().
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}
}
