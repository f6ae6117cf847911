/*
 * JPA entity for sac_tipo that ties a ticket type to one Estrutura and to the SacEtapa that a new
 * ticket of this type starts in.
 */
package br.com.quabedex.app.features.sac.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A SAC ticket type of an estrutura, with the stage new tickets start in.
 */
@Entity
@DynamicUpdate
@Table(name = "sac_tipo")
public class SacTipo implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Estrutura estrutura;

	/**
	 * This is only a reference: nothing in this class copies it into SacChamado.etapa, so code
	 * that creates a ticket has to read it and set the stage itself.
	 */
	@ManyToOne
	private SacEtapa etapaInicial;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public SacEtapa getEtapaInicial() {
		return etapaInicial;
	}

	public void setEtapaInicial(SacEtapa etapaInicial) {
		this.etapaInicial = etapaInicial;
	}

}
