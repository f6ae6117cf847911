/*
 * JPA entity of one audit entry about team changes. Each entry is tied to the acting membership
 * and to a required time, and the change itself is stored as free text.
 */
package br.com.quabedex.app.features.equipe.model;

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
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Audit entry of a team change: who (estruturaUsuario), when and the change text.
 */
@Entity
@DynamicUpdate
public class EquipeLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The membership and the time are both required, so an entry without them fails validation.
	 */
	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	@NotNull
	private LocalDateTime dataHora;

	/**
	 * TEXT, because one entry may describe several changes; how the text is laid out is up to
	 * whoever writes it.
	 */
	@Column(columnDefinition = "TEXT")
	private String alteracoes;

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

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getAlteracoes() {
		return alteracoes;
	}

	public void setAlteracoes(String alteracoes) {
		this.alteracoes = alteracoes;
	}

}
