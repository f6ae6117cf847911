/*
 * JPA entity mapping a city and a state, both held as plain text, to an area code. It has no link
 * to CepUf or CepLocalidade.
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
 * The telephone area code (DDD) of one city of a state.
 */
@Entity
@DynamicUpdate
@Table(name = "ddd")
public class Ddd implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * estado and cidade are free text with no reference to other tables and no format check.
	 */
	private String estado;

	private String cidade;

	/**
	 * ddd is kept as a string; its length and digits are not checked here.
	 */
	private String ddd;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getDdd() {
		return ddd;
	}

	public void setDdd(String ddd) {
		this.ddd = ddd;
	}
}
