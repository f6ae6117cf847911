/*
 * JPA entity for one street and its CEP, pointing to a CepLocalidade, a CepBairro and a CepUf.
 * Each link is a separate many-to-one, so nothing here checks that the bairro belongs to that
 * locality or the locality to that state. Equality is default object identity.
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
 * A street of the postal-code base with its own CEP, locality, neighbourhood and state.
 */
@Entity
@DynamicUpdate
@Table(name = "cep_logradouro")
public class CepLogradouro implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String nome;

	/**
	 * nomeAbreviado is kept alongside nome; neither one is derived from the other here.
	 */
	private String nomeAbreviado;

	/**
	 * cep is a string, so leading zeros are kept; its format is not checked here.
	 */
	private String cep;

	/**
	 * None of the three links cascades, so the referenced rows must be saved first.
	 */
	@ManyToOne
	private CepLocalidade cepLocalidade;

	@ManyToOne
	private CepBairro cepBairro;

	@ManyToOne
	private CepUf cepUf;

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

	public String getNomeAbreviado() {
		return nomeAbreviado;
	}

	public void setNomeAbreviado(String nomeAbreviado) {
		this.nomeAbreviado = nomeAbreviado;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public CepLocalidade getCepLocalidade() {
		return cepLocalidade;
	}

	public void setCepLocalidade(CepLocalidade cepLocalidade) {
		this.cepLocalidade = cepLocalidade;
	}

	public CepBairro getCepBairro() {
		return cepBairro;
	}

	public void setCepBairro(CepBairro cepBairro) {
		this.cepBairro = cepBairro;
	}

	public CepUf getCepUf() {
		return cepUf;
	}

	public void setCepUf(CepUf cepUf) {
		this.cepUf = cepUf;
	}
}
