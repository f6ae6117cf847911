/*
 * JPA entity for a neighbourhood name tied to one CepLocalidade. It keeps default object-identity
 * equality, and @DynamicUpdate limits updates to the changed columns.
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
 * A neighbourhood of a locality in the postal-code base.
 */
@Entity
@DynamicUpdate
@Table(name = "cep_bairro")
public class CepBairro implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String nome;

	/**
	 * Many-to-one without cascade: the locality must already be saved before a neighbourhood
	 * pointing to it is flushed.
	 */
	@ManyToOne
	private CepLocalidade cepLocalidade;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public CepLocalidade getCepLocalidade() {
		return cepLocalidade;
	}

	public void setCepLocalidade(CepLocalidade cepLocalidade) {
		this.cepLocalidade = cepLocalidade;
	}
}
