/*
 * Maps a JPA entity that records one outgoing notification. It holds the user, the time, the
 * channel, the destination fields, the sent message, and the error text when sending failed.
 * @DynamicUpdate writes only changed columns, so setting erro after the send touches just that
 * column.
 */
package br.com.quabedex.app.features.notificacoes.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Log of a notification sent by e-mail or WhatsApp, with the error when sending failed.
 */
@Entity
@DynamicUpdate
public class NotificacoesLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private LocalDateTime dataHora;

	/**
	 * Stored as the constant's name ("EMAIL" or "WHATSAPP"). Reordering constants leaves stored
	 * rows valid, but renaming a constant makes its existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private NotificacoesTipoEnum tipo;

	/**
	 * email and numero are plain columns with no constraint, and either may be null.
	 */
	private String email;

	private String numero;

	/**
	 * MEDIUMTEXT: the daily summary is an HTML table that can pass 64 KB.
	 */
	@Column(columnDefinition = "MEDIUMTEXT")
	private String mensagem;

	/**
	 * TEXT gives room for long error text. Per the class comment, it is filled only when sending
	 * failed.
	 */
	@Column(columnDefinition = "TEXT")
	private String erro;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public NotificacoesTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(NotificacoesTipoEnum tipo) {
		this.tipo = tipo;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public String getErro() {
		return erro;
	}

	public void setErro(String erro) {
		this.erro = erro;
	}

}
