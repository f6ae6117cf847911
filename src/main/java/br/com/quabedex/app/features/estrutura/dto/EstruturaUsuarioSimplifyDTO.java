/*
 * Row type that a native query maps to, combining membership, user and team data for one member.
 * It is marked as an entity only so the query result is typed.
 */
package br.com.quabedex.app.features.estrutura.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * A member of the estrutura with a live session (for transfers); read by native query only.
 */
@Entity
public class EstruturaUsuarioSimplifyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of the row. Hibernate returns one object per id within a session, so the query must give
	 * each row a distinct id.
	 */
	@Id
	private Long id;

	private Long estruturaId;

	private Long usuarioId;

	private String login;

	private String nome;

	private String email;

	/**
	 * Boxed flags, which stay null when the query returns no value for them.
	 */
	private Boolean master;

	private Boolean ativo;

	/**
	 * The team's name is carried in the row itself, so showing it needs no further lookup.
	 */
	private String equipeNome;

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

	public Long getUsuarioId() {
		return usuarioId;
	}

	public void setUsuarioId(Long usuarioId) {
		this.usuarioId = usuarioId;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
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

	public Boolean getMaster() {
		return master;
	}

	public void setMaster(Boolean master) {
		this.master = master;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public String getEquipeNome() {
		return equipeNome;
	}

	public void setEquipeNome(String equipeNome) {
		this.equipeNome = equipeNome;
	}

}
