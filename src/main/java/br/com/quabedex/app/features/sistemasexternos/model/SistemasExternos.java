/*
 * JPA entity that offers one SistemaExternoEnum to one EstruturaTipo. The enum is stored by name
 * through EnumType.STRING, so renaming a constant breaks existing rows, while reordering the
 * constants does not.
 */
package br.com.quabedex.app.features.sistemasexternos.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * An outside system offered to the estruturas of one type.
 */
@Entity
@DynamicUpdate
public class SistemasExternos implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Enumerated(EnumType.STRING)
	private SistemaExternoEnum sistemaExterno;

	@ManyToOne
	private EstruturaTipo estruturaTipo;

	/**
	 * The enum name, for labels.
	 */
	public String getSistemaExternoName() {
		// Returns null instead of throwing when the enum column is empty.
		return sistemaExterno == null ? null : sistemaExterno.name();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public SistemaExternoEnum getSistemaExterno() {
		return sistemaExterno;
	}

	public void setSistemaExterno(SistemaExternoEnum sistemaExterno) {
		this.sistemaExterno = sistemaExterno;
	}

	public EstruturaTipo getEstruturaTipo() {
		return estruturaTipo;
	}

	public void setEstruturaTipo(EstruturaTipo estruturaTipo) {
		this.estruturaTipo = estruturaTipo;
	}

}
