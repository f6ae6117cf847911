/*
 * Maps a row of cnae, keyed by its code string. No generator is declared, so the caller assigns
 * the key, and it must be set before persisting.
 */
package br.com.quabedex.app.features.cnae.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * An economic activity code (CNAE) and its description, keyed by the code. Equal by code.
 */
@Entity
@DynamicUpdate
@Table(name = "cnae")
public class Cnae implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String codigo;

	private String descricao;

	public String getCodigoEDescricao() {
		// Joins code and description with " - ". Code A1 and description B give "A1 - B", and a
		// null part prints as the word null.
		return codigo + " - " + descricao;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof Cnae other && codigo != null && codigo.equals(other.codigo);
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null code, and objects with the same code hash alike,
		// which matches equals.
		return Objects.hashCode(codigo);
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
}
