/*
 * Read-only row type for mailing search results: each instance holds the columns one result row
 * returns, under an @Id that the query supplies instead of a generator. Nothing links it to
 * Mailing or its child sets, so a page of results loads none of the eager child data. Field names
 * are what the query's columns must match for binding.
 */
package br.com.quabedex.app.features.mailing.projection;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One row of a mailing search page: the columns MailingRepositoryImpl.filter selects.
 * Mapped as a JPA entity so query rows can be bound to it.
 */
@Entity
public class MailingLimited implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no generator, so the id is whatever the query returns. Hibernate keeps one instance
	 * per id in a session, so two rows with the same id come back as the same object.
	 */
	@Id
	private Long id;

	/**
	 * Named cnpj here but cpfCnpj on Mailing, so the query has to alias the document column to
	 * this name.
	 */
	private String cnpj;

	private String nome;

	private Integer ddd;

	private String cep;

	private String numero;

	private String situacao;

	private String cidade;

	private String bairro;

	private String estado;

	private String porte;

	/**
	 * Exact decimal, as on Mailing; use compareTo for range checks.
	 */
	private BigDecimal capitalSocial;

	private LocalDate dataAbertura;

	/**
	 * A String, not a boolean, so it carries the source column's text as is, the same type Mailing
	 * uses for opcaoMei.
	 */
	private String mei;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Integer getDdd() {
		return ddd;
	}

	public void setDdd(Integer ddd) {
		this.ddd = ddd;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getPorte() {
		return porte;
	}

	public void setPorte(String porte) {
		this.porte = porte;
	}

	public BigDecimal getCapitalSocial() {
		return capitalSocial;
	}

	public void setCapitalSocial(BigDecimal capitalSocial) {
		this.capitalSocial = capitalSocial;
	}

	public LocalDate getDataAbertura() {
		return dataAbertura;
	}

	public void setDataAbertura(LocalDate dataAbertura) {
		this.dataAbertura = dataAbertura;
	}

	public String getMei() {
		return mei;
	}

	public void setMei(String mei) {
		this.mei = mei;
	}

}
