/*
 * JPA entity for table vivo_prospect_bi_file that tracks one uploaded file. It keeps the upload
 * time, the sending EstruturaUsuario, the file name, a StatusProcessoEnum state, a record count, a
 * location string and a free-text note. Because updates are dynamic, changing only the status or
 * the note writes only that column. Every field except the id is null until set.
 */
package br.com.quabedex.app.features.vivo.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One uploaded Prospect BI file: who sent it, how many rows it had, the stored copy and how its
 * processing ended. Its rows are VivoProspectBiItens.
 */
@Entity
@DynamicUpdate
@Table(name = "vivo_prospect_bi_file")
public class VivoProspectBiFile implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database identity column assigns this on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private LocalDateTime dataHora;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String fileName;

	/**
	 * Stored by constant name, so renaming a StatusProcessoEnum constant breaks loading rows that
	 * hold the old name.
	 */
	@Enumerated(EnumType.STRING)
	private StatusProcessoEnum statusProcesso;

	/**
	 * Wrapper Integer, so it can be null, for example before a count has been set.
	 */
	private Integer totalRegistros;

	/**
	 * Kept as a plain string; nothing here checks that it is a valid URL.
	 */
	private String urlFile;

	/**
	 * Mapped to TEXT so long notes are not cut at the default varchar length.
	 */
	@Column(columnDefinition = "TEXT")
	private String observacao;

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public StatusProcessoEnum getStatusProcesso() {
		return statusProcesso;
	}

	public void setStatusProcesso(StatusProcessoEnum statusProcesso) {
		this.statusProcesso = statusProcesso;
	}

	public Integer getTotalRegistros() {
		return totalRegistros;
	}

	public void setTotalRegistros(Integer totalRegistros) {
		this.totalRegistros = totalRegistros;
	}

	public String getUrlFile() {
		return urlFile;
	}

	public void setUrlFile(String urlFile) {
		this.urlFile = urlFile;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

}
