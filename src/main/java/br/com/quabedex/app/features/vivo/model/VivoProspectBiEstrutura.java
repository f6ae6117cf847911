/*
 * Holds the latest Prospect BI data for one document within an estrutura. The upload service looks
 * rows up by estrutura and cpfCnpj and creates one when none exists. On each upload it overwrites
 * the enrichment text, the flag and dataHora.
 */
package br.com.quabedex.app.features.vivo.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "vivo_prospect_bi_estrutura")
public class VivoProspectBiEstrutura implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Together with cpfCnpj this picks the row, and the repository lookup expects at most one
	 * match.
	 */
	@NotNull
	@ManyToOne
	private Estrutura estrutura;

	/**
	 * Time of the last upload that touched the row; the lead text reads it before it is replaced.
	 */
	private LocalDateTime dataHora;

	@NotNull
	private String cpfCnpj;

	/**
	 * Availability flag parsed from the uploaded line; a change from another value to 3 triggers a
	 * lead.
	 */
	@NotNull
	private Integer flagDisp;

	private String enriquecimento;

	private String analiseCredito;

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public Integer getFlagDisp() {
		return flagDisp;
	}

	public void setFlagDisp(Integer flagDisp) {
		this.flagDisp = flagDisp;
	}

	public String getEnriquecimento() {
		return enriquecimento;
	}

	public void setEnriquecimento(String enriquecimento) {
		this.enriquecimento = enriquecimento;
	}

	public String getAnaliseCredito() {
		return analiseCredito;
	}

	public void setAnaliseCredito(String analiseCredito) {
		this.analiseCredito = analiseCredito;
	}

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

}
