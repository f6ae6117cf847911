/*
 * JPA entity in table custom_fields that stores only the pairing of an EstruturaTipo with a
 * ModuloEnum; it holds no field name, type or value itself.
 */
package br.com.quabedex.app.features.customfields.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import org.hibernate.annotations.DynamicUpdate;

/**
 * An extra field defined for one module of every estrutura of an estrutura tipo.
 */
@Entity
@DynamicUpdate
@Table(name = "custom_fields")
public class CustomFields implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Not marked as required, so a row can exist with no estrutura tipo.
	 */
	@ManyToOne
	private EstruturaTipo estruturaTipo;

	/**
	 * Stored by constant name, so renaming a ModuloEnum constant detaches existing rows.
	 */
	@Enumerated(EnumType.STRING)
	private ModuloEnum modulo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaTipo getEstruturaTipo() {
		return estruturaTipo;
	}

	public void setEstruturaTipo(EstruturaTipo estruturaTipo) {
		this.estruturaTipo = estruturaTipo;
	}

	public ModuloEnum getModulo() {
		return modulo;
	}

	public void setModulo(ModuloEnum modulo) {
		this.modulo = modulo;
	}
}
