/*
 * Maps a JPA entity for one user's daily summary, whose HTML message is shown on screen. It has a
 * visualizada flag, and @DynamicUpdate means only changed columns are written, so marking it seen
 * updates that flag alone.
 */
package br.com.quabedex.app.features.notificacoes.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The daily summary shown to a user on screen until visualizada.
 */
@Entity
@DynamicUpdate
public class NotificacoesDiariasScreen implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Bean validation rejects saving a summary with no user.
	 */
	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * MEDIUMTEXT: the daily summary is an HTML table that can pass 64 KB.
	 */
	@Column(columnDefinition = "MEDIUMTEXT")
	private String mensagem;

	/**
	 * A primitive that defaults to false, so a newly created summary starts unseen.
	 */
	private boolean visualizada;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public boolean isVisualizada() {
		return visualizada;
	}

	public void setVisualizada(boolean visualizada) {
		this.visualizada = visualizada;
	}

}
