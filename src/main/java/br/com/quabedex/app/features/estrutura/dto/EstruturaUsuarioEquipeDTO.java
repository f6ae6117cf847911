/*
 * Mapped as an entity only so that a native query can return typed rows. The fields must match the
 * query's column aliases, and each row is keyed by the membership id.
 */
package br.com.quabedex.app.features.estrutura.dto;

import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * Row of the team screen: a member of the estrutura with its team; read by native query only.
 */
@Entity
public class EstruturaUsuarioEquipeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Hibernate keeps one instance per id within a session, so two rows with the same membership
	 * id would come back as the same object.
	 */
	@Id
	private Long estruturaUsuarioId;

	private String nomeUsuario;

	/**
	 * Team id and team name can be null for a member with no team, since a membership's team is
	 * optional.
	 */
	private Long equipeId;

	private String nomeEquipe;

	private String login;

	private boolean ativo;

	/**
	 * Read by enum name, so the column must hold a constant's exact name.
	 */
	@Enumerated(EnumType.STRING)
	private UsuarioPerfilEnum perfil;

	public Long getEstruturaUsuarioId() {
		return estruturaUsuarioId;
	}

	public void setEstruturaUsuarioId(Long estruturaUsuarioId) {
		this.estruturaUsuarioId = estruturaUsuarioId;
	}

	public String getNomeUsuario() {
		return nomeUsuario;
	}

	public void setNomeUsuario(String nomeUsuario) {
		this.nomeUsuario = nomeUsuario;
	}

	public Long getEquipeId() {
		return equipeId;
	}

	public void setEquipeId(Long equipeId) {
		this.equipeId = equipeId;
	}

	public String getNomeEquipe() {
		return nomeEquipe;
	}

	public void setNomeEquipe(String nomeEquipe) {
		this.nomeEquipe = nomeEquipe;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public UsuarioPerfilEnum getPerfil() {
		return perfil;
	}

	public void setPerfil(UsuarioPerfilEnum perfil) {
		this.perfil = perfil;
	}

}
