/*
 * Maps a JPA entity for an in-app notification addressed to one EstruturaUsuario. It has a
 * subject, a message that may be HTML, a timestamp, a read flag and an optional stored file.
 * @DynamicUpdate makes Hibernate write only changed columns, so toggling lido updates just that
 * column.
 */
package br.com.quabedex.app.features.notificacoes.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * An in-app notification to one estruturaUsuario, optionally with a file (bucket + hashFile).
 */
@Entity
@DynamicUpdate
public class Notificacoes implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Bean validation rejects saving a notification with no recipient.
	 */
	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String assunto;

	/**
	 * MEDIUMTEXT: the daily summary is an HTML table that can pass 64 KB.
	 */
	@Column(columnDefinition = "MEDIUMTEXT")
	private String mensagem;

	/**
	 * May be null; the list then shows an empty date.
	 */
	private LocalDateTime dataHora;

	/**
	 * A primitive, so it defaults to false and a new notification starts unread.
	 */
	private boolean lido;

	private String bucket;

	/**
	 * The list offers a download only when this is non-empty. It builds the signed URL from this
	 * value together with bucket.
	 */
	private String hashFile;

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

	public String getAssunto() {
		return assunto;
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public boolean isLido() {
		return lido;
	}

	public void setLido(boolean lido) {
		this.lido = lido;
	}

	public String getBucket() {
		return bucket;
	}

	public void setBucket(String bucket) {
		this.bucket = bucket;
	}

	public String getHashFile() {
		return hashFile;
	}

	public void setHashFile(String hashFile) {
		this.hashFile = hashFile;
	}

}
