/*
 * JPA entity that keeps up to five stored password strings for a Usuario in fixed slots, senha1 to
 * senha5, with a one-to-one link to that user. It is a mutable bean with a database-generated id
 * and dynamic updates.
 */
package br.com.quabedex.app.features.usuario.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The last five password hashes of a user (one row per user), used to refuse reuse.
 */
@Entity
@DynamicUpdate
public class UsuarioSenhas implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Required by validation. This side owns the one-to-one, so the foreign key column lives in
	 * this entity's table.
	 */
	@NotNull
	@OneToOne
	private Usuario usuario;

	/**
	 * Five fixed columns instead of a collection. Which slot holds which password, and any
	 * rotation between slots, is decided by the code that calls the setters, and any slot may be
	 * null.
	 */
	private String senha1;

	private String senha2;

	private String senha3;

	private String senha4;

	private String senha5;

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

	public String getSenha1() {
		return senha1;
	}

	public void setSenha1(String senha1) {
		this.senha1 = senha1;
	}

	public String getSenha2() {
		return senha2;
	}

	public void setSenha2(String senha2) {
		this.senha2 = senha2;
	}

	public String getSenha3() {
		return senha3;
	}

	public void setSenha3(String senha3) {
		this.senha3 = senha3;
	}

	public String getSenha4() {
		return senha4;
	}

	public void setSenha4(String senha4) {
		this.senha4 = senha4;
	}

	public String getSenha5() {
		return senha5;
	}

	public void setSenha5(String senha5) {
		this.senha5 = senha5;
	}

}
