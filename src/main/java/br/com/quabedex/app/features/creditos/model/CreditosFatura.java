/*
 * JPA entity for the `creditos_fatura` table. It ties each invoice to one `EstruturaUsuario` and
 * holds the billing contact, the amount, a status, the identifiers of external systems and the
 * payment date. Fields marked `@NotNull` are checked by Bean Validation. The id fields, `url`,
 * `linkPdfEnotas` and `dataPagamento` may stay null until later steps fill them.
 */
package br.com.quabedex.app.features.creditos.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
@Table(name = "creditos_fatura")
public class CreditosFatura implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * This relation is required. It is mapped as one-to-one.
	 */
	@NotNull
	@OneToOne
	private EstruturaUsuario estruturaUsuario;

	@NotNull
	private LocalDateTime dataHora;

	@NotNull
	private String cpfCnpj;

	@NotNull
	private String nome;

	@NotNull
	private String email;

	@NotNull
	private String telefone;

	@NotNull
	private BigDecimal valor;

	/**
	 * These external identifiers are nullable, so an invoice can be saved before any outside
	 * system has assigned them.
	 */
	private Integer vindiBillId;
	private Integer vindiCustomerId;
	private String url;
	private String starkId;
	/**
	 * `CreditosFaturaRepositoryImpl.findNotaEmitida` selects rows where this value is set but
	 * `linkPdfEnotas` is still null.
	 */
	private String enotasId;

	private String linkPdfEnotas;

	/**
	 * Holds a date only, with no time. It stays null until it is set.
	 */
	private LocalDate dataPagamento;

	@NotNull
	private CreditosFaturaStatusEnum status;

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

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTelefone() {
		return telefone;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public CreditosFaturaStatusEnum getStatus() {
		return status;
	}

	public void setStatus(CreditosFaturaStatusEnum status) {
		this.status = status;
	}

	public Integer getVindiBillId() {
		return vindiBillId;
	}

	public void setVindiBillId(Integer vindiBillId) {
		this.vindiBillId = vindiBillId;
	}

	public Integer getVindiCustomerId() {
		return vindiCustomerId;
	}

	public void setVindiCustomerId(Integer vindiCustomerId) {
		this.vindiCustomerId = vindiCustomerId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStarkId() {
		return starkId;
	}

	public void setStarkId(String starkId) {
		this.starkId = starkId;
	}

	public String getEnotasId() {
		return enotasId;
	}

	public void setEnotasId(String enotasId) {
		this.enotasId = enotasId;
	}

	public LocalDate getDataPagamento() {
		return dataPagamento;
	}

	public void setDataPagamento(LocalDate dataPagamento) {
		this.dataPagamento = dataPagamento;
	}

	public String getLinkPdfEnotas() {
		return linkPdfEnotas;
	}

	public void setLinkPdfEnotas(String linkPdfEnotas) {
		this.linkPdfEnotas = linkPdfEnotas;
	}

}
