/*
 * JPA entity for sac_movimentacao in which each row ties one SacChamado to a previous and a
 * current SacEtapa, the Usuario who acted and a timestamp. Both stage fields point to the same
 * table, so the mapping gives them two separate foreign-key columns. Nothing in this class keeps
 * etapaAtual in step with the ticket's own etapa, so code that records a move has to update the
 * ticket itself.
 */
package br.com.quabedex.app.features.sac.model;

import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.usuario.model.Usuario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A stage change of a SAC ticket: from which stage to which, by whom and when.
 */
@Entity
@DynamicUpdate
@Table(name = "sac_movimentacao")
public class SacMovimentacao implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private SacChamado sacChamado;

	@ManyToOne
	private SacEtapa etapaAnterior;

	@ManyToOne
	private SacEtapa etapaAtual;

	@ManyToOne
	private Usuario usuario;

	/**
	 * LocalDateTime is stored without a zone, so the time means whatever zone the code that sets
	 * it used.
	 */
	private LocalDateTime dataHora;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public SacChamado getSacChamado() {
		return sacChamado;
	}

	public void setSacChamado(SacChamado sacChamado) {
		this.sacChamado = sacChamado;
	}

	public SacEtapa getEtapaAnterior() {
		return etapaAnterior;
	}

	public void setEtapaAnterior(SacEtapa etapaAnterior) {
		this.etapaAnterior = etapaAnterior;
	}

	public SacEtapa getEtapaAtual() {
		return etapaAtual;
	}

	public void setEtapaAtual(SacEtapa etapaAtual) {
		this.etapaAtual = etapaAtual;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

}
