/*
 * Holds one row of a native SQL query that joins a reminder with its activity, client and user.
 * Per its class comment, it is mapped as an @Entity only to receive those rows. The query
 * generates a row id with uuid_short(), and the reminder's own id travels separately in
 * notificacaoId. That keeps each row a distinct instance even when one reminder appears in several
 * joined rows.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * A reminder joined with its activity, client and user, read by native SQL (PedidoNotificacaoRepositoryImpl); not a stored table.
 * The id is a per-row uuid_short(); notificacaoId is the reminder's real id.
 */
@Entity
public class PedidoNotificacaoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A String, not a Long, filled per row by the query. Reusing notificacaoId here would make
	 * Hibernate merge rows of the same reminder into one instance.
	 */
	@Id
	private String id;

	/**
	 * Use this, not id, to load or update the real reminder.
	 */
	private Long notificacaoId;

	private Long pedidoId;

	private String numeroAtividade;

	private String cpfCnpjCliente;

	private String nomeCliente;

	/**
	 * The date and the time come as separate columns, so a caller needing a moment combines the
	 * two. Either one may be null.
	 */
	private LocalDate dataNotificacao;

	private LocalTime horaNotificacao;

	private String informacoes;

	private String observacao;

	private String nomeUsuario;

	/**
	 * tipo and quem are plain strings from the query, not enums or relations.
	 */
	private String tipo;

	private String quem;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getNotificacaoId() {
		return notificacaoId;
	}

	public void setNotificacaoId(Long notificacaoId) {
		this.notificacaoId = notificacaoId;
	}

	public Long getPedidoId() {
		return pedidoId;
	}

	public void setPedidoId(Long pedidoId) {
		this.pedidoId = pedidoId;
	}

	public String getNumeroAtividade() {
		return numeroAtividade;
	}

	public void setNumeroAtividade(String numeroAtividade) {
		this.numeroAtividade = numeroAtividade;
	}

	public String getCpfCnpjCliente() {
		return cpfCnpjCliente;
	}

	public void setCpfCnpjCliente(String cpfCnpjCliente) {
		this.cpfCnpjCliente = cpfCnpjCliente;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
	}

	public LocalDate getDataNotificacao() {
		return dataNotificacao;
	}

	public void setDataNotificacao(LocalDate dataNotificacao) {
		this.dataNotificacao = dataNotificacao;
	}

	public LocalTime getHoraNotificacao() {
		return horaNotificacao;
	}

	public void setHoraNotificacao(LocalTime horaNotificacao) {
		this.horaNotificacao = horaNotificacao;
	}

	public String getInformacoes() {
		return informacoes;
	}

	public void setInformacoes(String informacoes) {
		this.informacoes = informacoes;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public String getNomeUsuario() {
		return nomeUsuario;
	}

	public void setNomeUsuario(String nomeUsuario) {
		this.nomeUsuario = nomeUsuario;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public String getQuem() {
		return quem;
	}

	public void setQuem(String quem) {
		this.quem = quem;
	}
}
