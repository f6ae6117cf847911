/*
 * Read-only projection mapped as a JPA entity so that native query results can be bound to it by
 * column name. It carries a user's contact data, profile, active flag and team name. It has no
 * Table annotation, so its default table name only matters as a mapping label.
 */
package br.com.quabedex.app.features.usuario.dto;

import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * Row of the user export API: id is the estrutura_usuario id; read by native query only.
 */
@Entity
public class UsuarioBIDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No GeneratedValue: the value comes straight from the query row. Two rows with the same id
	 * resolve to one managed instance within a persistence context.
	 */
	@Id
	private Long id;

	private Long estruturaId;

	private String nome;

	private String email;

	private String login;

	private String celular;

	/**
	 * Read as the enum constant name, so a column value that matches no UsuarioPerfilEnum constant
	 * makes the row fail to map.
	 */
	@Enumerated(EnumType.STRING)
	private UsuarioPerfilEnum perfil;

	private Boolean ativo;

	private String nomeEquipe;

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public UsuarioPerfilEnum getPerfil() {
		return perfil;
	}

	public void setPerfil(UsuarioPerfilEnum perfil) {
		this.perfil = perfil;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public String getNomeEquipe() {
		return nomeEquipe;
	}

	public void setNomeEquipe(String nomeEquipe) {
		this.nomeEquipe = nomeEquipe;
	}

}
