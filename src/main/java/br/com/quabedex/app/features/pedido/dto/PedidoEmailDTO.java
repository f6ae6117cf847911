/*
 * Holds one row of a native SQL query about a client's sent e-mails, mapped as an @Entity so the
 * query can return it directly. Per its class comment, no table stores it. Hibernate treats rows
 * with the same id as one instance, so the query must give each row a distinct id.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * One sent e-mail of a client's activities, read by native SQL (PedidoEmailRepositoryImpl.findByCliente); not a stored table.
 */
@Entity
public class PedidoEmailDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be unique per result row, or rows that share an id come back as the same object.
	 */
	@Id
	private Long id;

	private String numeroAtividade;

	private String cpfCnpj;

	private String nome;

	private LocalDateTime dataHoraEnvio;

	private String assunto;

	/**
	 * Kept as one string, the same as PedidoEmail.destinatarios, without splitting it into
	 * addresses.
	 */
	private String destinatarios;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumeroAtividade() {
		return numeroAtividade;
	}

	public void setNumeroAtividade(String numeroAtividade) {
		this.numeroAtividade = numeroAtividade;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public LocalDateTime getDataHoraEnvio() {
		return dataHoraEnvio;
	}

	public void setDataHoraEnvio(LocalDateTime dataHoraEnvio) {
		this.dataHoraEnvio = dataHoraEnvio;
	}

	public String getAssunto() {
		return assunto;
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	public String getDestinatarios() {
		return destinatarios;
	}

	public void setDestinatarios(String destinatarios) {
		this.destinatarios = destinatarios;
	}
}
