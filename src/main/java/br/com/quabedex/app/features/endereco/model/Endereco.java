/*
 * JPA entity, in table endereco, for one postal address typed by EnderecoTipoEnum. It holds no
 * link to an owner, so the entity that refers to it keeps that relation.
 */
package br.com.quabedex.app.features.endereco.model;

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
 * A postal address of a given type (billing, commercial, installation...).
 */
@Entity
@DynamicUpdate
@Table(name = "endereco")
public class Endereco implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored by name and not by position, so reordering or adding enum constants leaves saved rows
	 * valid.
	 */
	@Enumerated(EnumType.STRING)
	private EnderecoTipoEnum tipo;

	/**
	 * Every part is a plain string, so a CEP keeps its leading zeros and a number can hold a value
	 * such as "12A".
	 */
	private String cep;

	private String logradouro;

	private String numero;

	private String complemento;

	private String bairro;

	private String cidade;

	/**
	 * Free text; nothing here limits it to a state code.
	 */
	private String estado;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EnderecoTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(EnderecoTipoEnum tipo) {
		this.tipo = tipo;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getLogradouro() {
		return logradouro;
	}

	public void setLogradouro(String logradouro) {
		this.logradouro = logradouro;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getComplemento() {
		return complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}
}
