/*
 * JPA entity for table enriquecimento_itens: one CPF or CNPJ taken from an Enriquecimento run,
 * plus a flag saying whether it was charged.
 */
package br.com.quabedex.app.features.enriquecimento.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

@Entity
@Table(name = "enriquecimento_itens")
public class EnriquecimentoItens implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotNull
	@ManyToOne
	private Enriquecimento enriquecimento;

	@NotNull
	private String cpfCnpj;

	/**
	 * Nullable Boolean wrapper, so it has three states: null, true or false.
	 */
	private Boolean cobrado;



	public EnriquecimentoItens() {

	}


	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Enriquecimento getEnriquecimento() {
		return this.enriquecimento;
	}

	public void setEnriquecimento(Enriquecimento enriquecimento) {
		this.enriquecimento = enriquecimento;
	}

	public String getCpfCnpj() {
		return this.cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public Boolean getCobrado() {
		return cobrado;
	}


	public void setCobrado(Boolean cobrado) {
		this.cobrado = cobrado;
	}



}
