/*
 * JPA entity for a tag string. It must belong to an Estrutura, which validation requires, and it
 * may also point to a Usuario.
 */
package br.com.quabedex.app.features.usuario.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A tag (e.g. "#Vip") available to the users of an estrutura.
 */
@Entity
@DynamicUpdate
public class UsuarioTag implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotNull
	@ManyToOne
	private Estrutura estrutura;

	/**
	 * Optional link, so a row may exist with only the estrutura set.
	 */
	@ManyToOne
	private Usuario usuario;

	/**
	 * Stored as given, with no uniqueness declared per estrutura, so duplicate tags are possible
	 * unless the creating code prevents them.
	 */
	private String tag;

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

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

}
