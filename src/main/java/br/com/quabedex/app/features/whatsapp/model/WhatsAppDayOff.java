/*
 * Maps the whatsapp_day_off table, where each row is one date for one WhatsApp account together
 * with the text kept for that date. The class has accessors only.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDate;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Day on which a WhatsApp account does not serve: inbound messages get the message as reply and are closed.
 */
@Entity
@Table(name = "whatsapp_day_off")
@DynamicUpdate
public class WhatsAppDayOff implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With IDENTITY generation the database sets the id on insert, so it stays null until the
	 * entity is persisted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many day-off rows may point to the same account.
	 */
	@ManyToOne
	private WhatsAppConta whatsappConta;

	@NotNull
	private LocalDate data;

	/**
	 * A TEXT column, so the reply is not limited to a VARCHAR length.
	 */
	@Column(columnDefinition = "TEXT")
	private String mensagem;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WhatsAppConta getWhatsappConta() {
		return whatsappConta;
	}

	public void setWhatsappConta(WhatsAppConta whatsappConta) {
		this.whatsappConta = whatsappConta;
	}

	public LocalDate getData() {
		return data;
	}

	public void setData(LocalDate data) {
		this.data = data;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}
}
