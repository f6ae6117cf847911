/*
 * JPA entity for a row of sac_chamado that links one client, one user, one ticket type and one
 * current stage, each as a many-to-one reference, so many tickets can share the same client, type
 * or stage. With @DynamicUpdate, Hibernate writes only the columns that changed, so setting just
 * the stage updates that column alone. The database identity column fills the id on insert, and
 * the id is null before the entity is persisted.
 */
package br.com.quabedex.app.features.sac.model;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.usuario.model.Usuario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A SAC ticket: client, user, type and current stage.
 */
@Entity
@DynamicUpdate
@Table(name = "sac_chamado")
public class SacChamado implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Cliente cliente;

	@ManyToOne
	private Usuario usuario;

	@ManyToOne
	private SacTipo sacTipo;

	/**
	 * Only the current stage is held here; SacMovimentacao rows can record each change of it with
	 * the previous and the new stage.
	 */
	@ManyToOne
	private SacEtapa etapa;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public SacTipo getSacTipo() {
		return sacTipo;
	}

	public void setSacTipo(SacTipo sacTipo) {
		this.sacTipo = sacTipo;
	}

	public SacEtapa getEtapa() {
		return etapa;
	}

	public void setEtapa(SacEtapa etapa) {
		this.etapa = etapa;
	}

}
