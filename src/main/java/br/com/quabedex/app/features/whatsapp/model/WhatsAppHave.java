/*
 * Maps the whatsapp_have table: a phone number that was looked up, the WhatsApp number recorded
 * for it, whether one exists, and when the row was recorded.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Result of checking whether a phone number has WhatsApp.
 */
@Entity
@Table(name = "whatsapp_have")
@DynamicUpdate
public class WhatsAppHave implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With IDENTITY generation the database assigns the id on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String numero;

	/**
	 * Stored apart from numero, so the number that was looked up and the WhatsApp number can
	 * differ.
	 */
	private String numeroWhats;

	/**
	 * Boolean wrapper, so null (no answer stored) is distinct from false.
	 */
	private Boolean have;

	private LocalDateTime dataHora;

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

	public String getNumeroWhats() {
		return numeroWhats;
	}

	public void setNumeroWhats(String numeroWhats) {
		this.numeroWhats = numeroWhats;
	}

	public Boolean getHave() {
		return have;
	}

	public void setHave(Boolean have) {
		this.have = have;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}
}
