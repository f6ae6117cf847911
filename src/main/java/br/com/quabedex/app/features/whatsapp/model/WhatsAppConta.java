/*
 * JPA entity for whatsapp_conta. It links an Estrutura to a numero and a fornecedor, and holds an
 * ativo flag and three pairs of LocalTime values (two numbered pairs and a Sabado pair). It also
 * keeps three channel flags, an apiOficial flag, templateName, urlWebhook and observacao. WhatsApp
 * rows point to it through whatsappConta. getNumeroAndFornecedor builds a combined label from two
 * of these fields on each call.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalTime;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "whatsapp_conta")
@DynamicUpdate
public class WhatsAppConta implements Serializable {

	private static final long serialVersionUID = 1L;


	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/**
	 * Owning side, so the foreign key to the Estrutura row is stored in this table.
	 */
	@OneToOne
	private Estrutura estrutura;
	
	private String numero;
	
	private String mooseId;

	/**
	 * Primitive, so ativo is false on a new instance until it is set.
	 */
	private boolean ativo;
	
	/**
	 * Each LocalTime is nullable and holds only a time of day. The class does not check that an
	 * inicial value comes before its final value, so callers comparing times must handle null and
	 * inverted pairs.
	 */
	private LocalTime horaInicial1;
	
	private LocalTime horaFinal1;
	
	private LocalTime horaInicial2;
	
	private LocalTime horaFinal2;
	
	private LocalTime horaInicialSabado;
	
	private LocalTime horaFinalSabado;
	
	/**
	 * Written as fully qualified java.lang.Boolean. Unlike the primitive flags it can be null, so
	 * test it with Boolean.TRUE.equals(...).
	 */
	private java.lang.Boolean apiOficial;
	
	private String observacao;
	
	private String templateName;
	
	/**
	 * These three primitive flags default to false on a new account.
	 */
	private boolean atendimento;
	
	private boolean marketing;
	
	private boolean notificacao;
	
	private String urlWebhook;
	
	/**
	 * Stored by name, so renaming a WhatsAppFornecedorEnum constant breaks existing rows.
	 */
	@Enumerated(EnumType.STRING)
	private WhatsAppFornecedorEnum fornecedor;

	public void setNumeroAndFornecedor(String numeroAndFornecedor) {
	}	

	/**
	 * Joins numero and fornecedor with one space: numero "123" and MOORSE give "123 MOORSE". A
	 * null part appears as the text "null". It is not a mapped column, because the annotations sit
	 * on fields, so JPA uses field access and ignores this getter.
	 */
	public String getNumeroAndFornecedor() {
		return getNumero() + " " + getFornecedor();
	}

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

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}
	
	public String getMooseId() {
		return mooseId;
	}

	public void setMooseId(String mooseId) {
		this.mooseId = mooseId;
	}
	
	public boolean isAtivo() {
		return ativo;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public LocalTime getHoraInicial1() {
		return horaInicial1;
	}

	public void setHoraInicial1(LocalTime horaInicial1) {
		this.horaInicial1 = horaInicial1;
	}

	public LocalTime getHoraFinal1() {
		return horaFinal1;
	}

	public void setHoraFinal1(LocalTime horaFinal1) {
		this.horaFinal1 = horaFinal1;
	}

	public LocalTime getHoraInicial2() {
		return horaInicial2;
	}

	public void setHoraInicial2(LocalTime horaInicial2) {
		this.horaInicial2 = horaInicial2;
	}

	public LocalTime getHoraFinal2() {
		return horaFinal2;
	}

	public void setHoraFinal2(LocalTime horaFinal2) {
		this.horaFinal2 = horaFinal2;
	}

	public LocalTime getHoraInicialSabado() {
		return horaInicialSabado;
	}

	public void setHoraInicialSabado(LocalTime horaInicialSabado) {
		this.horaInicialSabado = horaInicialSabado;
	}

	public LocalTime getHoraFinalSabado() {
		return horaFinalSabado;
	}

	public void setHoraFinalSabado(LocalTime horaFinalSabado) {
		this.horaFinalSabado = horaFinalSabado;
	}

	public java.lang.Boolean getApiOficial() {
		return apiOficial;
	}

	public void setApiOficial(java.lang.Boolean apiOficial) {
		this.apiOficial = apiOficial;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public boolean isAtendimento() {
		return atendimento;
	}

	public void setAtendimento(boolean atendimento) {
		this.atendimento = atendimento;
	}

	public boolean isMarketing() {
		return marketing;
	}

	public void setMarketing(boolean marketing) {
		this.marketing = marketing;
	}

	public boolean isNotificacao() {
		return notificacao;
	}

	public void setNotificacao(boolean notificacao) {
		this.notificacao = notificacao;
	}

	public WhatsAppFornecedorEnum getFornecedor() {
		return fornecedor;
	}

	public void setFornecedor(WhatsAppFornecedorEnum fornecedor) {
		this.fornecedor = fornecedor;
	}

	public String getUrlWebhook() {
		return urlWebhook;
	}

	public void setUrlWebhook(String urlWebhook) {
		this.urlWebhook = urlWebhook;
	}
	
}
