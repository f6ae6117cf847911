/*
 * JPA entity for whatsapp_atendente. It wraps one EstruturaUsuario with four boolean flags, an
 * equipeIds string and an optional WhatsAppSetores link. Both display methods read through
 * estruturaUsuario, so that link must be set before they are called.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "whatsapp_atendente")
@DynamicUpdate
public class WhatsAppAtendente implements Serializable {

	private static final long serialVersionUID = 1L;


	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	@OneToOne
	private EstruturaUsuario estruturaUsuario;
	
	/**
	 * All four flags are boxed Booleans and may be null on rows where they were never set.
	 */
	private Boolean online;
	
	private String equipeIds;
	
	private Boolean ativo;
	
	private Boolean recebeAutomatico;
	
	private Boolean prioritario;
	
	@OneToOne
	private WhatsAppSetores whatsappSetores;
	
	/**
	 * No-arg constructor needed by JPA; it leaves estruturaUsuario null.
	 */
	public WhatsAppAtendente() {
	}
	
	public WhatsAppAtendente(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	/**
	 * Follows estruturaUsuario to its usuario, and throws NullPointerException if either one is
	 * null.
	 */
	public String getNome() {
		return this.estruturaUsuario.getUsuario().getNome();
	}
	
	/**
	 * Master users get a bot label: every "master@" in the login is replaced with "bot@", and the
	 * result is prefixed with "Bot ". For example, login "master@abc" gives "Bot bot@abc". Other
	 * users get the label built by EstruturaUsuario.
	 */
	public String getNomeAndLoginAndEquipe() {
		if(this.estruturaUsuario.getUsuario().isMaster()) {
			return "Bot " + this.estruturaUsuario.getUsuario().getLogin().replace("master@", "bot@");
		}
		return this.estruturaUsuario.getNomeUsuarioAndLoginUsuarioAndNomeEquipe();
	}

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

	public Boolean getOnline() {
		return online;
	}

	public void setOnline(Boolean online) {
		this.online = online;
	}

	public String getEquipeIds() {
		return equipeIds;
	}

	public void setEquipeIds(String equipeIds) {
		this.equipeIds = equipeIds;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public Boolean getRecebeAutomatico() {
		return recebeAutomatico;
	}

	public void setRecebeAutomatico(Boolean recebeAutomatico) {
		this.recebeAutomatico = recebeAutomatico;
	}

	public Boolean getPrioritario() {
		return prioritario;
	}

	public void setPrioritario(Boolean prioritario) {
		this.prioritario = prioritario;
	}

	public WhatsAppSetores getWhatsappSetores() {
		return whatsappSetores;
	}

	public void setWhatsappSetores(WhatsAppSetores whatsappSetores) {
		this.whatsappSetores = whatsappSetores;
	}
	
}
