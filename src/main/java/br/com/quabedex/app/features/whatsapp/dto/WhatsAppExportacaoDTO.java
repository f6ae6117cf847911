/*
 * Holds one contact row of the export as a flat JPA entity that a native query fills. The class
 * has no relations and no logic beyond accessors.
 */
package br.com.quabedex.app.features.whatsapp.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * One WhatsApp contact for the contact export, read by native query (WhatsAppRepositoryImpl.exportarCadastro);
 * atendimentoId is null when the contact never had an attendance.
 */
@Entity
public class WhatsAppExportacaoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The contact id is the identity JPA uses when it maps query rows.
	 */
	@Id
	private Long id;

	private String numero;

	private String cpfCnpj;

	private String email;

	private String nome;

	private String funcao;

	/**
	 * Creation time of the contact, as LocalDateTime with no zone.
	 */
	private LocalDateTime dataHoraCriacao;

	/**
	 * This is a Long wrapper so that it can hold the null marking a contact with no attendance,
	 * and callers must test it for null before use.
	 */
	private Long atendimentoId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getFuncao() {
		return funcao;
	}

	public void setFuncao(String funcao) {
		this.funcao = funcao;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

	public Long getAtendimentoId() {
		return atendimentoId;
	}

	public void setAtendimentoId(Long atendimentoId) {
		this.atendimentoId = atendimentoId;
	}
}
