/*
 * JPA entity for table enriquecimento, recording one enrichment run over a named file: the
 * requesting EstruturaUsuario, the time, file name, record count, status and option flags.
 * EnriquecimentoItens rows point back to it through a many-to-one link, each holding one CPF or
 * CNPJ. The @NotNull fields are checked by Bean Validation, so estruturaUsuario, dataHora,
 * nomeArquivo, totalRegistros and statusAnalise must be set before a validated save.
 */
package br.com.quabedex.app.features.enriquecimento.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.shared.model.TipoProcessoEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "enriquecimento")
public class Enriquecimento implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the database identity column, so it stays null until the entity is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	@NotNull
	private LocalDateTime dataHora;

	@NotNull
	private String nomeArquivo;

	@NotNull
	private Integer totalRegistros;

	@NotNull
	private StatusProcessoEnum statusAnalise;

	private String observacao;

	/**
	 * Optional; null when no file location is recorded.
	 */
	private String urlArquivo;

	private Integer dataStoneId;

	/**
	 * Stored by constant name, so renaming a TipoProcessoEnum constant leaves existing rows
	 * unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private TipoProcessoEnum tipoPesquisa;

	/**
	 * The three option flags are Boolean wrappers, so each can be null as well as true or false,
	 * and callers must handle the null case.
	 */
	Boolean consultaWhats;

	Boolean consultaSocios;

	Boolean justConsult;

	/**
	 * JPA needs this public no-argument constructor to build instances when loading rows.
	 */
	public Enriquecimento() {

	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return this.estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public LocalDateTime getDataHora() {
		return this.dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getNomeArquivo() {
		return this.nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public Integer getTotalRegistros() {
		return this.totalRegistros;
	}

	public void setTotalRegistros(Integer totalRegistros) {
		this.totalRegistros = totalRegistros;
	}

	public StatusProcessoEnum getStatusAnalise() {
		return this.statusAnalise;
	}

	public void setStatusAnalise(StatusProcessoEnum statusAnalise) {
		this.statusAnalise = statusAnalise;
	}

	public String getObservacao() {
		return this.observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public String getUrlArquivo() {
		return this.urlArquivo;
	}

	public void setUrlArquivo(String urlArquivo) {
		this.urlArquivo = urlArquivo;
	}

	public Integer getDataStoneId() {
		return this.dataStoneId;
	}

	public void setDataStoneId(Integer dataStoneId) {
		this.dataStoneId = dataStoneId;
	}

	public TipoProcessoEnum getTipoPesquisa() {
		return this.tipoPesquisa;
	}

	public void setTipoPesquisa(TipoProcessoEnum tipoPesquisa) {
		this.tipoPesquisa = tipoPesquisa;
	}

	public Boolean getConsultaWhats() {
		return consultaWhats;
	}

	public void setConsultaWhats(Boolean consultaWhats) {
		this.consultaWhats = consultaWhats;
	}

	public Boolean getConsultaSocios() {
		return consultaSocios;
	}

	public void setConsultaSocios(Boolean consultaSocios) {
		this.consultaSocios = consultaSocios;
	}

	public Boolean getJustConsult() {
		return justConsult;
	}

	public void setJustConsult(Boolean justConsult) {
		this.justConsult = justConsult;
	}



}
