/*
 * Maps table whatsapp_template_campos: one named campo at an integer posicao inside a
 * WhatsAppTemplate, and the owning side of that template's campos collection.
 */
package br.com.quabedex.app.features.whatsapp.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

@Entity
@Table(name = "whatsapp_template_campos")
public class WhatsAppTemplateCampos implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
		
	/**
	 * Holds the foreign key, so this reference decides which template a row belongs to.
	 */
	@ManyToOne
	private WhatsAppTemplate whatsappTemplate;
	
	private String campo;
	
	private Integer posicao;
	
	/**
	 * No-argument constructor that JPA uses to instantiate rows when loading.
	 */
	public WhatsAppTemplateCampos() {
	}
	
	/**
	 * Sets the back reference together with the values, which links the row once it is added to
	 * the template's campos.
	 */
	public WhatsAppTemplateCampos(WhatsAppTemplate template, String campo, Integer posicao) {
		this.whatsappTemplate=template;
		this.campo=campo;
		this.posicao=posicao;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WhatsAppTemplate getWhatsappTemplate() {
		return whatsappTemplate;
	}

	public void setWhatsappTemplate(WhatsAppTemplate whatsappTemplate) {
		this.whatsappTemplate = whatsappTemplate;
	}

	public String getCampo() {
		return campo;
	}

	public void setCampo(String campo) {
		this.campo = campo;
	}

	public Integer getPosicao() {
		return posicao;
	}

	public void setPosicao(Integer posicao) {
		this.posicao = posicao;
	}

	
}
