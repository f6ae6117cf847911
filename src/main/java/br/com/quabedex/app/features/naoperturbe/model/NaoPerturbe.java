/*
 * JPA entity with one row per phone number on the do-not-disturb list, plus the date that row was
 * last updated. Its only invariant is the unique number column, enforced by the database. The
 * class has no logic; @DynamicUpdate makes Hibernate write just the changed column on update.
 */
package br.com.quabedex.app.features.naoperturbe.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;

import jakarta.persistence.Column;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A phone number on the do-not-disturb list. numero is unique, so the bulk "insert ignore" skips
 * numbers already listed.
 */
@Entity
@DynamicUpdate
@Table(name = "nao_perturbe")
public class NaoPerturbe implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Numbers are compared as stored text, so the same phone written with and without formatting
	 * counts as two distinct entries.
	 */
	@Column(unique = true)
	private String numero;

	/**
	 * A date without time; several updates on one day leave the same value.
	 */
	private LocalDate dataAtualizacao;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public LocalDate getDataAtualizacao() {
		return dataAtualizacao;
	}

	public void setDataAtualizacao(LocalDate dataAtualizacao) {
		this.dataAtualizacao = dataAtualizacao;
	}
}
