/*
 * JPA entity for one partner row under a mailing record. This side holds the foreign key that
 * Mailing.socios maps by, so the link exists only once mailing is set here. The row is saved or
 * deleted through the parent's cascade. Its fields hold the partner's name, document, legal
 * representative, country and entry date as given, plus a type stored by enum name.
 */
package br.com.quabedex.app.features.mailing.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One partner (sócio) of a company in the mailing base, as the Receita data lists it.
 */
@Entity
@DynamicUpdate
@Table(name = "mailing_socio")
public class MailingSocio implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	@JsonIgnore
	private Mailing mailing;

	private String nome;

	/**
	 * The partner's own document, which is separate from the company's document on Mailing.
	 */
	private String cpfCnpj;

	private String cpfRepLegal;

	private String nomePais;

	private String nomeRepLegal;

	private LocalDate dataEntrada;

	/**
	 * STRING stores the constant's name, so reordering the enum is harmless but renaming a
	 * constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private MailingSocioTipoEnum tipo;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Mailing getMailing() {
		return mailing;
	}

	public void setMailing(Mailing mailing) {
		this.mailing = mailing;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getCpfRepLegal() {
		return cpfRepLegal;
	}

	public void setCpfRepLegal(String cpfRepLegal) {
		this.cpfRepLegal = cpfRepLegal;
	}

	public String getNomePais() {
		return nomePais;
	}

	public void setNomePais(String nomePais) {
		this.nomePais = nomePais;
	}

	public String getNomeRepLegal() {
		return nomeRepLegal;
	}

	public void setNomeRepLegal(String nomeRepLegal) {
		this.nomeRepLegal = nomeRepLegal;
	}

	public LocalDate getDataEntrada() {
		return dataEntrada;
	}

	public void setDataEntrada(LocalDate dataEntrada) {
		this.dataEntrada = dataEntrada;
	}

	public MailingSocioTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(MailingSocioTipoEnum tipo) {
		this.tipo = tipo;
	}

}
