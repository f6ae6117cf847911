/*
 * JPA entity for whatsapp_controle. It attaches to one WhatsAppMensagem a WhatsAppStatusEnum
 * status, a dataHora, the nova and notificada flags, and a usuariosNotificados string. Only
 * changed columns are written on update.
 */
package br.com.quabedex.app.features.whatsapp.model;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "whatsapp_controle")
@DynamicUpdate
public class WhatsAppControle implements Serializable {

	private static final long serialVersionUID = 1L;


	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/**
	 * Owning side, so the foreign key to the message is kept in this table.
	 */
	@OneToOne
	private WhatsAppMensagem whatsappMensagem;
	
	/**
	 * Stored by constant name, so renaming a WhatsAppStatusEnum constant breaks saved rows.
	 */
	@Enumerated(EnumType.STRING)
	private WhatsAppStatusEnum status;
	
	private LocalDateTime dataHora;
	
	/**
	 * Boxed, so both flags may be null on rows where they were never set.
	 */
	private Boolean nova;
	
	private Boolean notificada;
	
	/**
	 * Plain string column; any format inside it is read and written by callers, not by this class.
	 */
	private String usuariosNotificados;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WhatsAppMensagem getWhatsappMensagem() {
		return whatsappMensagem;
	}

	public void setWhatsappMensagem(WhatsAppMensagem whatsappMensagem) {
		this.whatsappMensagem = whatsappMensagem;
	}

	public WhatsAppStatusEnum getStatus() {
		return status;
	}

	public void setStatus(WhatsAppStatusEnum status) {
		this.status = status;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public Boolean getNova() {
		return nova;
	}

	public void setNova(Boolean nova) {
		this.nova = nova;
	}

	public Boolean getNotificada() {
		return notificada;
	}

	public void setNotificada(Boolean notificada) {
		this.notificada = notificada;
	}

	public String getUsuariosNotificados() {
		return usuariosNotificados;
	}

	public void setUsuariosNotificados(String usuariosNotificados) {
		this.usuariosNotificados = usuariosNotificados;
	}
	
}
