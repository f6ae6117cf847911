/*
 * JPA entity for a country named by its sigla, keyed by a generated numeric id and compared by
 * object identity.
 */
package br.com.quabedex.app.features.cep.model;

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
 * A country of the postal-code base, by its sigla.
 */
@Entity
@DynamicUpdate
@Table(name = "cep_pais")
public class CepPais implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * siglaPais is not the primary key, and nothing here enforces its uniqueness or length.
	 */
	private String siglaPais;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSiglaPais() {
		return siglaPais;
	}

	public void setSiglaPais(String siglaPais) {
		this.siglaPais = siglaPais;
	}
}
