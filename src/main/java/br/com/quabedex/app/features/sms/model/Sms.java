/*
 * JPA entity for one SMS attempt for an Estrutura: the number, the text, the time, whether it was
 * sent, and the provider's raw answer or the error in retorno. estrutura is @NotNull, so saving
 * without it fails validation, while estruturaUsuario may be left null.
 */
package br.com.quabedex.app.features.sms.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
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
 * An SMS sent for an estrutura: number, text, when, and the provider's answer or the error.
 */
@Entity
@DynamicUpdate
public class Sms implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotNull
	@ManyToOne
	private Estrutura estrutura;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * The number is kept as text, and no format is enforced here.
	 */
	private String celular;

	/**
	 * TEXT so that long messages fit.
	 */
	@Column(columnDefinition = "TEXT")
	private String mensagem;

	private LocalDateTime dataHora;

	/**
	 * Primitive boolean, so it is false until a successful send sets it; a failed attempt keeps
	 * false and records its reason in retorno.
	 */
	private boolean enviado;

	@Column(columnDefinition = "TEXT")
	private String retorno;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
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

	public boolean isEnviado() {
		return enviado;
	}

	public void setEnviado(boolean enviado) {
		this.enviado = enviado;
	}

	public String getRetorno() {
		return retorno;
	}

	public void setRetorno(String retorno) {
		this.retorno = retorno;
	}

}
