/*
 * JPA entity that links a Usuario to a token string, as a mutable bean with a database-generated
 * id.
 */
package br.com.quabedex.app.features.usuario.model;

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
 * A password-reset request: the token sent to the user.
 */
@Entity
@DynamicUpdate
public class UsuarioEsqueceuSenha implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many-to-one, so nothing here stops several tokens from existing for the same user at once.
	 */
	@NotNull
	@ManyToOne
	private Usuario usuario;

	/**
	 * Only the value is stored; the entity has no expiry time or used flag.
	 */
	private String token;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

}
