/*
 * JPA entity in table marketing_item holding one contact's send record for a Marketing campaign:
 * name and numbers, delivery status, send, receipt and read times, a message id, a replies string
 * and an error text.
 */
package br.com.quabedex.app.features.marketing.model;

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

@Entity
@Table(name = "marketing_item")
public class MarketingItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Database-assigned on insert; the OrderByIdDesc lookup in MarketingItemRepository treats a
	 * higher id as the newer item.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many items per campaign; findByMarketing and deleteByMarketing both go through this link.
	 */
	@ManyToOne
	private Marketing marketing;

	/**
	 * Stored by constant name, so renaming a MarketingItemStatus value breaks stored rows.
	 */
	@Enumerated(EnumType.STRING)
	private MarketingItemStatus status;

	/**
	 * Nullable timestamps set independently; nothing here enforces that envio precedes recebimento
	 * and leitura.
	 */
	private LocalDateTime dataHoraEnvio;

	private LocalDateTime dataHoraRecebimento;

	private LocalDateTime dataHoraLeitura;

	private String nome;

	/**
	 * numero and numeroWhats are separate columns and are queried separately, by
	 * findByMarketingEstruturaUsuarioEstruturaAndNumero and by the latest-item lookup on
	 * numeroWhats.
	 */
	private String numero;

	private String numeroWhats;

	/**
	 * Not declared unique; findFirstByMessageId returns just one match when several rows share a
	 * value.
	 */
	private String messageId;

	private String respostas;

	private String erro;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Marketing getMarketing() {
		return marketing;
	}

	public void setMarketing(Marketing marketing) {
		this.marketing = marketing;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getNumeroWhats() {
		return numeroWhats;
	}

	public void setNumeroWhats(String numeroWhats) {
		this.numeroWhats = numeroWhats;
	}

	public MarketingItemStatus getStatus() {
		return status;
	}

	public void setStatus(MarketingItemStatus status) {
		this.status = status;
	}

	public LocalDateTime getDataHoraEnvio() {
		return dataHoraEnvio;
	}

	public void setDataHoraEnvio(LocalDateTime dataHoraEnvio) {
		this.dataHoraEnvio = dataHoraEnvio;
	}

	public LocalDateTime getDataHoraRecebimento() {
		return dataHoraRecebimento;
	}

	public void setDataHoraRecebimento(LocalDateTime dataHoraRecebimento) {
		this.dataHoraRecebimento = dataHoraRecebimento;
	}

	public LocalDateTime getDataHoraLeitura() {
		return dataHoraLeitura;
	}

	public void setDataHoraLeitura(LocalDateTime dataHoraLeitura) {
		this.dataHoraLeitura = dataHoraLeitura;
	}

	public String getErro() {
		return erro;
	}

	public void setErro(String erro) {
		this.erro = erro;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getRespostas() {
		return respostas;
	}

	public void setRespostas(String respostas) {
		this.respostas = respostas;
	}

}
