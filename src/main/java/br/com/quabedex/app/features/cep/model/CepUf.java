/*
 * JPA entity for a state whose sigla is also its primary key, set by the caller.
 */
package br.com.quabedex.app.features.cep.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A Brazilian state of the postal-code base, keyed by its two-letter sigla. Equal by sigla.
 */
@Entity
@DynamicUpdate
@Table(name = "cep_uf")
public class CepUf implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no generator, so sigla must be set before persisting and must not change once the
	 * row is saved.
	 */
	@Id
	private String sigla;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof CepUf other && sigla != null && sigla.equals(other.sigla);
	}

	@Override
	public int hashCode() {
		// A null sigla hashes to 0 and never equals another instance.
		return Objects.hashCode(sigla);
	}

	public String getSigla() {
		return sigla;
	}

	public void setSigla(String sigla) {
		this.sigla = sigla;
	}
}
