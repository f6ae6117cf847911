/*
 * A JPA entity for table email_atividade, holding one email activity rule linked to a structure
 * user: its type, the order stage ids stored as one string, an active flag, the days in stage, the
 * subject, a plain and an HTML message, and an image hash. With @DynamicUpdate, Hibernate writes
 * only the changed columns on update.
 */
package br.com.quabedex.app.features.email.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * <p>Descrição: Modelo de atividade para disparo de E-mail</p>
 *
 */
@Entity
@DynamicUpdate
@Table(name = "email_atividade")
public class EmailAtividade implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database generates the id on insert, so it stays null until the entity is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/**
	 * A required link; the repository queries follow the estruturaUsuario.estrutura path from
	 * here.
	 */
	@NotNull
	@OneToOne
	private EstruturaUsuario estruturaUsuario;
	
	/**
	 * The enum is stored by constant name, so reordering the enum constants leaves stored rows
	 * valid.
	 */
	@Enumerated(EnumType.STRING)
	private EmailAtividadeTipoEnum tipo;
	
	/**
	 * Stage ids are kept together in one required string column, not as a relation.
	 */
	@NotNull
	private String pedidoEtapaIds;
	
	/**
	 * Defaults to true, so a new instance, such as the one the add button creates, starts active.
	 */
	@NotNull
	private Boolean ativo = true;
	
	/**
	 * Shown in the view's "Dias" column and in the delete confirmation form.
	 */
	private Integer diasNaEtapa;
	
	private String assunto;
	
	private String mensagem;
	
	private String mensagemHtml;
	
	private String hashImages;
	
	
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

	public String getPedidoEtapaIds() {
		return pedidoEtapaIds;
	}

	public void setPedidoEtapaIds(String pedidoEtapaIds) {
		this.pedidoEtapaIds = pedidoEtapaIds;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public Integer getDiasNaEtapa() {
		return diasNaEtapa;
	}

	public void setDiasNaEtapa(Integer diasNaEtapa) {
		this.diasNaEtapa = diasNaEtapa;
	}


	public String getMensagem() {
		return mensagem;
	}


	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}


	public String getAssunto() {
		return assunto;
	}


	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}


	public String getMensagemHtml() {
		return mensagemHtml;
	}


	public void setMensagemHtml(String mensagemHtml) {
		this.mensagemHtml = mensagemHtml;
	}


	public String getHashImages() {
		return hashImages;
	}


	public void setHashImages(String hashImages) {
		this.hashImages = hashImages;
	}


	public EmailAtividadeTipoEnum getTipo() {
		return tipo;
	}


	public void setTipo(EmailAtividadeTipoEnum tipo) {
		this.tipo = tipo;
	}
	
	
	
}
