/*
 * Maps table whatsapp_template: a named template text owned by an Estrutura, an obrigaImagem flag,
 * and the set of WhatsAppTemplateCampos that belong to it. The field rows are loaded and saved
 * together with the template through the campos collection.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

@Entity
@Table(name = "whatsapp_template")
public class WhatsAppTemplate implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
		
	@OneToOne
	private Estrutura estrutura;
	
	private String templateName;
	
	private String templateText;
	
	/**
	 * Boxed Boolean, so it may be null as well as true or false.
	 */
	private Boolean obrigaImagem;

	/**
	 * Inverse side: the foreign key is written from each child's whatsappTemplate, so a child
	 * added here without that reference set is not linked. Cascade ALL with orphanRemoval saves
	 * children with the template and deletes any child removed from the set. EAGER loads them
	 * whenever a template is loaded.
	 */
	@OneToMany(mappedBy = "whatsappTemplate", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true, targetEntity = WhatsAppTemplateCampos.class)
	private Set<WhatsAppTemplateCampos> campos = new HashSet<WhatsAppTemplateCampos>();

	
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

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public Set<WhatsAppTemplateCampos> getCampos() {
		return campos;
	}

	public void setCampos(Set<WhatsAppTemplateCampos> campos) {
		this.campos = campos;
	}
	

	public String getTemplateText() {
		return templateText;
	}

	public void setTemplateText(String templateText) {
		this.templateText = templateText;
	}

	public Boolean getObrigaImagem() {
		return obrigaImagem;
	}
	
	public void setObrigaImagem(Boolean obrigaImagem) {
		this.obrigaImagem = obrigaImagem;
	}
	
}
