/*
 * JPA entity that records one integration call for an estrutura: when it happened, the body it
 * sent, the number of rows returned and notes. @DynamicUpdate makes Hibernate write only the
 * changed columns, so a later update of registros or executada leaves the TEXT columns out of the
 * UPDATE statement.
 */
package br.com.quabedex.app.features.producaopainel.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One call of the production panel integration: the request body, how many rows it returned and
 * whether it was executed (executed calls count toward the hourly limit).
 */
@Entity
@DynamicUpdate
public class ProducaoIntegracaoLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Estrutura that the call was made for, and therefore the one whose hourly count it affects.
	 */
	@ManyToOne
	private Estrutura estrutura;

	private LocalDateTime dataHora;

	/**
	 * TEXT column, so the request body is not cut to a default VARCHAR length.
	 */
	@Column(columnDefinition = "TEXT")
	private String json;

	/**
	 * Rows returned by the call. Boxed, so it stays null until set.
	 */
	private Integer registros;

	/**
	 * Boxed Boolean, so null is possible and differs from FALSE for any count that compares it to
	 * TRUE.
	 */
	private Boolean executada;

	/**
	 * Free text in a TEXT column, for example details of a failed call.
	 */
	@Column(columnDefinition = "TEXT")
	private String observacoes;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public Integer getRegistros() {
		return registros;
	}

	public void setRegistros(Integer registros) {
		this.registros = registros;
	}

	public Boolean getExecutada() {
		return executada;
	}

	public void setExecutada(Boolean executada) {
		this.executada = executada;
	}

	public String getObservacoes() {
		return observacoes;
	}

	public void setObservacoes(String observacoes) {
		this.observacoes = observacoes;
	}

}
