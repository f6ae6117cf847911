/*
 * JPA entity that stores, per user and date, that the user's second login factor was switched off,
 * with a counter and the time of the latest attempt. It has plain getters and setters and no logic
 * of its own. @DynamicUpdate makes Hibernate send only the changed columns on update, so a bump of
 * the counter and time rewrites just those two fields.
 */
package br.com.quabedex.app.features.login.model;

import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.usuario.model.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A day on which a user's second factor is switched off: quantasx counts the attempts, ultimaHora is the last one.
 */
@Entity
@DynamicUpdate
public class DoisFatoresDesativacao implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Bean Validation rejects a null user when the entity is validated, so set it before
	 * persisting.
	 */
	@NotNull
	@ManyToOne
	private Usuario usuario;

	private LocalDate dataDesativacao;

	private LocalTime ultimaHora;

	/**
	 * Primitive, so a new instance starts as false until a caller sets it.
	 */
	private boolean ativo;

	/**
	 * Boxed, so it is null until first set; code that increments it must start from zero on null
	 * or unboxing throws.
	 */
	private Integer quantasx;

	/**
	 * TEXT column, so notes are not cut to the default VARCHAR length that a plain String field
	 * would get.
	 */
	@Column(columnDefinition = "TEXT")
	private String observacao;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public LocalDate getDataDesativacao() {
		return dataDesativacao;
	}

	public void setDataDesativacao(LocalDate dataDesativacao) {
		this.dataDesativacao = dataDesativacao;
	}

	public LocalTime getUltimaHora() {
		return ultimaHora;
	}

	public void setUltimaHora(LocalTime ultimaHora) {
		this.ultimaHora = ultimaHora;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public Integer getQuantasx() {
		return quantasx;
	}

	public void setQuantasx(Integer quantasx) {
		this.quantasx = quantasx;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

}
