/*
 * Maps table whatsapp_resposta: a stored reply text for an Estrutura, grouped under a
 * WhatsAppRespostaCategoria and carrying an ordem number. @DynamicUpdate limits updates to the
 * changed columns.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "whatsapp_resposta")
@DynamicUpdate
public class WhatsAppResposta implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
		
	@OneToOne
	private Estrutura estrutura;
	
	@OneToOne
	private WhatsAppRespostaCategoria whatsappRespostaCategoria;

	/**
	 * Free text, with no length or null check at entity level.
	 */
	private String resposta;
	
	/**
	 * Integer, so it can be null; nothing here keeps values unique or sorts by them.
	 */
	private Integer ordem;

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

	public String getResposta() {
		return resposta;
	}

	public void setResposta(String resposta) {
		this.resposta = resposta;
	}

	public WhatsAppRespostaCategoria getWhatsappRespostaCategoria() {
		return whatsappRespostaCategoria;
	}

	public void setWhatsappRespostaCategoria(WhatsAppRespostaCategoria whatsappRespostaCategoria) {
		this.whatsappRespostaCategoria = whatsappRespostaCategoria;
	}

	public Integer getOrdem() {
		return ordem;
	}

	public void setOrdem(Integer ordem) {
		this.ordem = ordem;
	}
	
}
