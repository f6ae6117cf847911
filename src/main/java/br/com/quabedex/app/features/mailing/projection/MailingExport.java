/*
 * Holds one company record for export: identity, registration status, address, tax-regime options,
 * several dates, share capital and area code. It is a JPA entity whose date fields carry Jackson
 * format annotations. Values enter through the all-arguments constructor or the setters and leave
 * through the getters. No method checks, converts or derives anything, so each value comes out
 * exactly as it was stored.
 */
package br.com.quabedex.app.features.mailing.projection;

import com.fasterxml.jackson.annotation.JsonFormat;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * No table or column annotations are given, so JPA's default mapping derives the table and column
 * names from the class and field names. Renaming a field therefore changes the column it maps to.
 */
@Entity
public class MailingExport implements Serializable {
	/**
	 * The class is Serializable, and this fixed value keeps the serialized stream identifier
	 * stable across recompiles. It has to be changed by hand if the field layout changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * There is no generation strategy on the identifier, so the caller must assign the id before
	 * the entity is persisted.
	 */
	@Id
	private Long id;

	/**
	 * The text fields are stored as given, with no length, format or case checks in this class.
	 */
	private String bairro;
	private String cidade;
	private String complemento;
	/**
	 * Kept as a String rather than a number, so leading zeros and any punctuation in the document
	 * number are preserved.
	 */
	private String cpf_cnpj;
	private String estado;
	private String numero;
	private String nome;
	private String natureza_juridica;
	/**
	 * The repository's native SQL compares the column of the same name with 'MATRIZ' when only
	 * parent records are requested.
	 */
	private String matriz_filial;
	private String nome_fantasia;
	private String situacao_especial;
	private String motivo_situacao_especial;
	private String porte;
	private String opcao_simples;
	/**
	 * The repository's native SQL treats the value 'S' in the column of this name as MEI and every
	 * other value as not MEI.
	 */
	private String opcao_mei;
	private String logradouro;
	/**
	 * The repository's native SQL compares the column of the same name with 'ATIVA' when the
	 * status filter is on.
	 */
	private String situacao;
	private String cep;

	/**
	 * The date is written to JSON as text with a four-digit year, then a two-digit month and a
	 * two-digit day, separated by hyphens.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private LocalDate data_situacao;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private LocalDate data_abertura;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private LocalDate data_situacao_especial;

	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
	private LocalDate data_opcao_simples;

	/**
	 * The blank line below does not detach the annotation; it still applies to the next field.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")

	private LocalDate data_exclusao_simples;

	/**
	 * The pattern stops at seconds, so any fractional seconds in the value are dropped from the
	 * JSON text.
	 */
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss")
	private LocalDateTime data_hora_atualizacao;

	/**
	 * BigDecimal keeps the amount exact, with no binary rounding. The repository's native SQL
	 * filters the column of this name against minimum and maximum capital bounds.
	 */
	private BigDecimal capital_social;
	/**
	 * The wrapper type lets a missing area code stay null instead of becoming 0.
	 */
	private Integer ddd;

	

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getComplemento() {
		return complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public String getCpf_cnpj() {
		return cpf_cnpj;
	}

	public void setCpf_cnpj(String cpf_cnpj) {
		this.cpf_cnpj = cpf_cnpj;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNatureza_juridica() {
		return natureza_juridica;
	}

	public void setNatureza_juridica(String natureza_juridica) {
		this.natureza_juridica = natureza_juridica;
	}

	public String getMatriz_filial() {
		return matriz_filial;
	}

	public void setMatriz_filial(String matriz_filial) {
		this.matriz_filial = matriz_filial;
	}

	public String getNome_fantasia() {
		return nome_fantasia;
	}

	public void setNome_fantasia(String nome_fantasia) {
		this.nome_fantasia = nome_fantasia;
	}

	public String getSituacao_especial() {
		return situacao_especial;
	}

	public void setSituacao_especial(String situacao_especial) {
		this.situacao_especial = situacao_especial;
	}

	public String getMotivo_situacao_especial() {
		return motivo_situacao_especial;
	}

	public void setMotivo_situacao_especial(String motivo_situacao_especial) {
		this.motivo_situacao_especial = motivo_situacao_especial;
	}

	public String getPorte() {
		return porte;
	}

	public void setPorte(String porte) {
		this.porte = porte;
	}

	public String getOpcao_simples() {
		return opcao_simples;
	}

	public void setOpcao_simples(String opcao_simples) {
		this.opcao_simples = opcao_simples;
	}

	public String getOpcao_mei() {
		return opcao_mei;
	}

	public void setOpcao_mei(String opcao_mei) {
		this.opcao_mei = opcao_mei;
	}

	public String getLogradouro() {
		return logradouro;
	}

	public void setLogradouro(String logradouro) {
		this.logradouro = logradouro;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public LocalDate getData_situacao() {
		return data_situacao;
	}

	public void setData_situacao(LocalDate data_situacao) {
		this.data_situacao = data_situacao;
	}

	public LocalDate getData_abertura() {
		return data_abertura;
	}

	public void setData_abertura(LocalDate data_abertura) {
		this.data_abertura = data_abertura;
	}

	public LocalDate getData_situacao_especial() {
		return data_situacao_especial;
	}

	public void setData_situacao_especial(LocalDate data_situacao_especial) {
		this.data_situacao_especial = data_situacao_especial;
	}

	public LocalDate getData_opcao_simples() {
		return data_opcao_simples;
	}

	public void setData_opcao_simples(LocalDate data_opcao_simples) {
		this.data_opcao_simples = data_opcao_simples;
	}

	public LocalDate getData_exclusao_simples() {
		return data_exclusao_simples;
	}

	public void setData_exclusao_simples(LocalDate data_exclusao_simples) {
		this.data_exclusao_simples = data_exclusao_simples;
	}

	public LocalDateTime getData_hora_atualizacao() {
		return data_hora_atualizacao;
	}

	public void setData_hora_atualizacao(LocalDateTime data_hora_atualizacao) {
		this.data_hora_atualizacao = data_hora_atualizacao;
	}

	public BigDecimal getCapital_social() {
		return capital_social;
	}

	public void setCapital_social(BigDecimal capital_social) {
		this.capital_social = capital_social;
	}

	public Integer getDdd() {
		return ddd;
	}

	public void setDdd(Integer ddd) {
		this.ddd = ddd;
	}

	/**
	 * Arguments are assigned positionally in declaration order. Many neighbouring parameters are
	 * Strings, so swapping two of them still compiles but stores the values in the wrong fields.
	 * Callers must follow this exact order: id, the eighteen texts, five dates, the timestamp, the
	 * capital, then the area code.
	 */
	public MailingExport(Long id, String bairro, String cidade, String complemento, String cpf_cnpj, String estado,
			String numero, String nome, String natureza_juridica, String matriz_filial, String nome_fantasia,
			String situacao_especial, String motivo_situacao_especial, String porte, String opcao_simples,
			String opcao_mei, String logradouro, String situacao, String cep, LocalDate data_situacao,
			LocalDate data_abertura, LocalDate data_situacao_especial, LocalDate data_opcao_simples,
			LocalDate data_exclusao_simples, LocalDateTime data_hora_atualizacao, BigDecimal capital_social,
			Integer ddd) {
		this.id = id;
		this.bairro = bairro;
		this.cidade = cidade;
		this.complemento = complemento;
		this.cpf_cnpj = cpf_cnpj;
		this.estado = estado;
		this.numero = numero;
		this.nome = nome;
		this.natureza_juridica = natureza_juridica;
		this.matriz_filial = matriz_filial;
		this.nome_fantasia = nome_fantasia;
		this.situacao_especial = situacao_especial;
		this.motivo_situacao_especial = motivo_situacao_especial;
		this.porte = porte;
		this.opcao_simples = opcao_simples;
		this.opcao_mei = opcao_mei;
		this.logradouro = logradouro;
		this.situacao = situacao;
		this.cep = cep;
		this.data_situacao = data_situacao;
		this.data_abertura = data_abertura;
		this.data_situacao_especial = data_situacao_especial;
		this.data_opcao_simples = data_opcao_simples;
		this.data_exclusao_simples = data_exclusao_simples;
		this.data_hora_atualizacao = data_hora_atualizacao;
		this.capital_social = capital_social;
		this.ddd = ddd;
	}

	// constructor default
	public MailingExport() {

	}

}
