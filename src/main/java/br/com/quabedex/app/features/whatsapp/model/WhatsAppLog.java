/*
 * Maps the whatsapp_log table. Each row keeps the full JSON of one webhook call together with a
 * few fields copied from it as text, so the whole payload is still on hand when the copied fields
 * do not cover a case. The class has accessors only.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Raw record of one Moorse webhook call: main fields as received (dates as text) plus the whole JSON.
 */
@Entity
@Table(name = "whatsapp_log")
@DynamicUpdate
public class WhatsAppLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * content and json are TEXT, because message bodies and whole payloads can be longer than a
	 * VARCHAR allows.
	 */
	@Column(columnDefinition = "TEXT")
	private String content;

	/**
	 * The send, read and receive times are stored as the strings that were received: they are not
	 * parsed or adjusted for time zone, and sorting on them sorts text.
	 */
	private String dataHoraEnvio;

	private String dataHoraLeitura;

	private String dataHoraRecebimento;

	private String mensageId;

	/**
	 * status is free text copied from the call and not an enum, so any value the sender uses is
	 * accepted.
	 */
	private String status;

	private String origem;

	private String destino;

	@Column(columnDefinition = "TEXT")
	private String json;

	/**
	 * The only typed timestamp: the moment the row was recorded, as LocalDateTime with no zone.
	 */
	private LocalDateTime dataHoraGravacao;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDataHoraEnvio() {
		return dataHoraEnvio;
	}

	public void setDataHoraEnvio(String dataHoraEnvio) {
		this.dataHoraEnvio = dataHoraEnvio;
	}

	public String getDataHoraLeitura() {
		return dataHoraLeitura;
	}

	public void setDataHoraLeitura(String dataHoraLeitura) {
		this.dataHoraLeitura = dataHoraLeitura;
	}

	public String getDataHoraRecebimento() {
		return dataHoraRecebimento;
	}

	public void setDataHoraRecebimento(String dataHoraRecebimento) {
		this.dataHoraRecebimento = dataHoraRecebimento;
	}

	public String getMensageId() {
		return mensageId;
	}

	public void setMensageId(String mensageId) {
		this.mensageId = mensageId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public LocalDateTime getDataHoraGravacao() {
		return dataHoraGravacao;
	}

	public void setDataHoraGravacao(LocalDateTime dataHoraGravacao) {
		this.dataHoraGravacao = dataHoraGravacao;
	}
}
