/*
 * Read-only projection: @Entity and @Id let a native query return these objects directly, with
 * each field filled from its mapped result column, so the query must supply a column for every
 * field. Hibernate keeps one instance per id within a persistence context, so the query must give
 * each row a distinct id, or rows sharing an id come back as the same object.
 */
package br.com.quabedex.app.features.kanbanpedidos.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * One Kanban column assignment (user and stage) as the export lists it, read by native SQL (KanbanPedidosRepositoryImpl.findForExportation); not a stored table.
 */
@Entity
public class KanbanPedidosDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	private String usuarioNome;

	private String usuarioLogin;

	private String usuarioPerfil;

	private String etapaNome;

	/**
	 * Integer, so a NULL in the result column maps to null.
	 */
	private Integer position;

	private String situacao;

	private String etapaTipo;

	private String usuarioEquipe;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUsuarioNome() {
		return usuarioNome;
	}

	public void setUsuarioNome(String usuarioNome) {
		this.usuarioNome = usuarioNome;
	}

	public String getUsuarioLogin() {
		return usuarioLogin;
	}

	public void setUsuarioLogin(String usuarioLogin) {
		this.usuarioLogin = usuarioLogin;
	}

	public String getUsuarioPerfil() {
		return usuarioPerfil;
	}

	public void setUsuarioPerfil(String usuarioPerfil) {
		this.usuarioPerfil = usuarioPerfil;
	}

	public String getEtapaNome() {
		return etapaNome;
	}

	public void setEtapaNome(String etapaNome) {
		this.etapaNome = etapaNome;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public String getEtapaTipo() {
		return etapaTipo;
	}

	public void setEtapaTipo(String etapaTipo) {
		this.etapaTipo = etapaTipo;
	}

	public String getUsuarioEquipe() {
		return usuarioEquipe;
	}

	public void setUsuarioEquipe(String usuarioEquipe) {
		this.usuarioEquipe = usuarioEquipe;
	}
}
