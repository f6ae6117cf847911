/*
 * Immutable, serializable snapshot of four ids for one EstruturaUsuario: its own id and the ids of
 * its user, structure and structure type. It can be copied from a loaded entity or built directly
 * from the four ids.
 */
package br.com.quabedex.app.features.estrutura.repository.projection;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.io.Serializable;

public class SimplifiedEstruturaUsuario implements Serializable{

	private static final long serialVersionUID = 1L;

	private final Long id; // EstruturaUsuário id

	private final Long usuarioId;

	private final Long estruturaId;

	private final Long estruturaTipoId;

	/**
	 * Walks eu.getUsuario() and eu.getEstrutura().getEstruturaTipo(). The user, the structure and
	 * the structure's type must all be non-null, or this throws NullPointerException.
	 */
	public SimplifiedEstruturaUsuario(EstruturaUsuario eu) {
		this.id = eu.getId();
		this.usuarioId = eu.getUsuario().getId();
		this.estruturaId = eu.getEstrutura().getId();
		this.estruturaTipoId = eu.getEstrutura().getEstruturaTipo().getId();
	}

	public Long getId() {
		return id;
	}

	public Long getUsuarioId() {
		return usuarioId;
	}

	public Long getEstruturaId() {
		return estruturaId;
	}

	public Long getEstruturaTipoId() {
		return estruturaTipoId;
	}

	public SimplifiedEstruturaUsuario(Long id, Long usuarioId, Long estruturaId, Long estruturaTipoId) {
		super();
		this.id = id;
		this.usuarioId = usuarioId;
		this.estruturaId = estruturaId;
		this.estruturaTipoId = estruturaTipoId;
	}
}
