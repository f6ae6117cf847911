/*
 * A mutable carrier that the caller fills and StarkBankService.createBoleto reads, reformatting
 * several fields on the way out.
 */
package br.com.quabedex.app.features.starkbank.dto;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * Payer data, value and due date of a boleto to be issued at Stark Bank.
 */
public class StarkBankBoletoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nome;
	private String cpfCnpj;
	/**
	 * Joined with numero into one street line, for example "Rua A, 10"; numero may be blank.
	 */
	private String endereco;
	private String numero;
	/**
	 * May be null; it is then sent as an empty string.
	 */
	private String compl;
	private String bairro;
	private String cidade;
	private String estado;
	/**
	 * May contain punctuation. It is reduced with numbersOnly, and eight characters are
	 * reformatted as 12345-678.
	 */
	private String cep;
	/**
	 * A comma-separated list; only the first entry, trimmed and lower-cased, becomes a tag.
	 */
	private String listaEmail;
	/**
	 * Converted to whole cents with half-up rounding, so 12.345 is sent as 1235.
	 */
	private double valor;
	/**
	 * Must be set; a null value throws while the boleto data is built.
	 */
	private LocalDate vencimento;

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getEndereco() {
		return endereco;
	}

	public void setEndereco(String endereco) {
		this.endereco = endereco;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getCompl() {
		return compl;
	}

	public void setCompl(String compl) {
		this.compl = compl;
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

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getListaEmail() {
		return listaEmail;
	}

	public void setListaEmail(String listaEmail) {
		this.listaEmail = listaEmail;
	}

	public double getValor() {
		return valor;
	}

	public void setValor(double valor) {
		this.valor = valor;
	}

	public LocalDate getVencimento() {
		return vencimento;
	}

	public void setVencimento(LocalDate vencimento) {
		this.vencimento = vencimento;
	}

}
