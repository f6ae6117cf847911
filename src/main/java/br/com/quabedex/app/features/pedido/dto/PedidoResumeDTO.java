/*
 * Holds one activity summary row from a native SQL query. Per its class comment, it is mapped as
 * an @Entity only so the query can return it. Its fields are flat values such as ids, strings,
 * amounts and dates, so reading one row loads no related entities.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Summary of one activity of a client, read by native SQL (PedidoRepositoryImpl.findForResume); not a stored table.
 */
@Entity
public class PedidoResumeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be unique per result row; rows that share an id would collapse into one instance.
	 */
	@Id
	private Long id;

	private String numero;

	private String status;

	/**
	 * A LocalDate holding a day, unlike dataHoraAtualizacao, which keeps the time as well.
	 */
	private LocalDate dataCadastro;

	private LocalDateTime dataHoraAtualizacao;

	/**
	 * A raw id, not a relation, so no user entity is loaded.
	 */
	private Long estruturaUsuarioId;

	private String tipoAtividade;

	/**
	 * One string as the query returns it; any splitting is left to the caller.
	 */
	private String tags;

	/**
	 * BigDecimal keeps exact decimal amounts. This and total may be null when the query yields no
	 * value.
	 */
	private BigDecimal compromissoMensal;

	private BigDecimal total;

	private LocalDate dataRetornoFuturo;

	/**
	 * A login string taken straight from the query.
	 */
	private String login;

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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public LocalDate getDataCadastro() {
		return dataCadastro;
	}

	public void setDataCadastro(LocalDate dataCadastro) {
		this.dataCadastro = dataCadastro;
	}

	public LocalDateTime getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

	public Long getEstruturaUsuarioId() {
		return estruturaUsuarioId;
	}

	public void setEstruturaUsuarioId(Long estruturaUsuarioId) {
		this.estruturaUsuarioId = estruturaUsuarioId;
	}

	public String getTipoAtividade() {
		return tipoAtividade;
	}

	public void setTipoAtividade(String tipoAtividade) {
		this.tipoAtividade = tipoAtividade;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public BigDecimal getCompromissoMensal() {
		return compromissoMensal;
	}

	public void setCompromissoMensal(BigDecimal compromissoMensal) {
		this.compromissoMensal = compromissoMensal;
	}

	public BigDecimal getTotal() {
		return total;
	}

	public void setTotal(BigDecimal total) {
		this.total = total;
	}

	public LocalDate getDataRetornoFuturo() {
		return dataRetornoFuturo;
	}

	public void setDataRetornoFuturo(LocalDate dataRetornoFuturo) {
		this.dataRetornoFuturo = dataRetornoFuturo;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}
}
