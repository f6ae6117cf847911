/*
 * JPA entity, in table email_log, that records one e-mail to one address together with its
 * outcome, linked to the membership it belongs to. It only holds data; whatever sends the e-mail
 * fills it in.
 */
package br.com.quabedex.app.features.email.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One e-mail sent to one address, with its outcome.
 */
@Entity
@DynamicUpdate
@Table(name = "email_log")
public class EmailLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Optional link, since there is no NotNull, so a log can be stored without a membership.
	 */
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String destinatarios;

	private String assunto;

	/**
	 * LONGTEXT is a MySQL column type, so message bodies longer than the TEXT limit still fit.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String mensagem;

	private LocalDateTime dataHoraEnvio;

	/**
	 * Boxed Boolean, so null means no outcome has been recorded yet, which is different from
	 * false.
	 */
	private Boolean sucesso;

	/**
	 * Failure text, in a TEXT column so that long error messages fit.
	 */
	@Column(columnDefinition = "TEXT")
	private String erro;

	@Override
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

	public String getDestinatarios() {
		return destinatarios;
	}

	public void setDestinatarios(String destinatarios) {
		this.destinatarios = destinatarios;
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

	public LocalDateTime getDataHoraEnvio() {
		return dataHoraEnvio;
	}

	public void setDataHoraEnvio(LocalDateTime dataHoraEnvio) {
		this.dataHoraEnvio = dataHoraEnvio;
	}

	public Boolean getSucesso() {
		return sucesso;
	}

	public void setSucesso(Boolean sucesso) {
		this.sucesso = sucesso;
	}

	public String getErro() {
		return erro;
	}

	public void setErro(String erro) {
		this.erro = erro;
	}

}
