/*
 * JPA entity for the whatsapp table. Each row holds a required numero and links to a
 * WhatsAppConta, to the EstruturaUsuario set as ultimoAtendente, and to a criador. It also keeps
 * the registration answers (cpfCnpj, nome, email, login, funcao), the current etapa and error
 * fields. WhatsAppAtendimento rows point to it through their whatsapp field. With @DynamicUpdate,
 * Hibernate writes only the changed columns on update.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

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
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "whatsapp")
@DynamicUpdate
public class WhatsApp implements Serializable {

	private static final long serialVersionUID = 1L;


	/**
	 * Assigned by the database on insert (IDENTITY), so it stays null on a new instance until that
	 * instance is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of the one-to-one, so the foreign key column sits in this table. No cascade is
	 * set, so the referenced WhatsAppConta must already be persisted before this row is flushed.
	 */
	@OneToOne
	private WhatsAppConta whatsappConta;

	/**
	 * When Bean Validation is active, a save with no ultimoAtendente is rejected, so a new row
	 * needs one from the start.
	 */
	@NotNull
	@OneToOne
	private EstruturaUsuario ultimoAtendente;
	
	@OneToOne
	private EstruturaUsuario criador;

	/**
	 * Stored as the constant's name. Renaming or removing a WhatsAppEtapaEnum constant breaks
	 * existing rows; reordering the constants does not.
	 */
	@Enumerated(EnumType.STRING)
	private WhatsAppEtapaEnum etapa;

	@NotNull
	private String numero;
	
	private String cpfCnpj;
	
	private String email;
	
	private String nome;
	
	private String login;
	
	/**
	 * Also stored by name; WhatsAppFuncaoEnum.getByResposta and getById are the shown ways to turn
	 * a reply or an id into this value.
	 */
	@Enumerated(EnumType.STRING)
	private WhatsAppFuncaoEnum funcao;
	
	/**
	 * Required like numero. Nothing in this class fills it, so whoever creates the entity must set
	 * it before saving.
	 */
	@NotNull
	private LocalDateTime dataHoraCriacao;

	private String urlImageUser;
	
	private String cnpjEscolhido;
	
	/**
	 * Boxed and nullable, so a new row has no count rather than zero; guard against null before
	 * incrementing.
	 */
	private Integer erros;
	
	/**
	 * Date only, with no time of day, unlike dataHoraCriacao.
	 */
	private LocalDate dataErro;
	
	private String urlAvatar;


	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public WhatsAppConta getWhatsappConta() {
		return whatsappConta;
	}

	public void setWhatsappConta(WhatsAppConta whatsappConta) {
		this.whatsappConta = whatsappConta;
	}

	public EstruturaUsuario getUltimoAtendente() {
		return ultimoAtendente;
	}

	public void setUltimoAtendente(EstruturaUsuario ultimoAtendente) {
		this.ultimoAtendente = ultimoAtendente;
	}

	public WhatsAppEtapaEnum getEtapa() {
		return etapa;
	}

	public void setEtapa(WhatsAppEtapaEnum etapa) {
		this.etapa = etapa;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public WhatsAppFuncaoEnum getFuncao() {
		return funcao;
	}

	public void setFuncao(WhatsAppFuncaoEnum funcao) {
		this.funcao = funcao;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

	public String getUrlImageUser() {
		return urlImageUser;
	}

	public void setUrlImageUser(String urlImageUser) {
		this.urlImageUser = urlImageUser;
	}

	public String getCnpjEscolhido() {
		return cnpjEscolhido;
	}

	public void setCnpjEscolhido(String cnpjEscolhido) {
		this.cnpjEscolhido = cnpjEscolhido;
	}

	public Integer getErros() {
		return erros;
	}

	public void setErros(Integer erros) {
		this.erros = erros;
	}

	public LocalDate getDataErro() {
		return dataErro;
	}

	public void setDataErro(LocalDate dataErro) {
		this.dataErro = dataErro;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public EstruturaUsuario getCriador() {
		return criador;
	}

	public void setCriador(EstruturaUsuario criador) {
		this.criador = criador;
	}

	public String getUrlAvatar() {
		return urlAvatar;
	}

	public void setUrlAvatar(String urlAvatar) {
		this.urlAvatar = urlAvatar;
	}
	
}
