/*
 * JPA entity for table vivo_prospect_bi_export that records one export: when it happened, which
 * EstruturaUsuario ran it and how many records it held. It is a plain mutable bean, and Hibernate
 * writes only the changed columns on update.
 */
package br.com.quabedex.app.features.vivo.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One Prospect BI file generated for a user, with its row count; the day's total is checked against
 * LIMITE_PROSPECT_BI.
 */
@Entity
@DynamicUpdate
@Table(name = "vivo_prospect_bi_export")
public class VivoProspectBiExport implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Holds date and time, so a per-day total must select rows by range. For example, a total for
	 * a day runs from 00:00 of that day up to, but not including, the next midnight.
	 */
	private LocalDateTime dataHora;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * Wrapper Integer, so it can be null. A sum over rows has to treat null as zero or skip it.
	 */
	private Integer quantidade;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

}
