/*
 * Serializable holder for one mailing row's document number and street, number, city and state. A
 * query fills it through the five-argument constructor, and a caller can also build it empty and
 * use the setters. It has no logic beyond storing the values.
 */
package br.com.quabedex.app.features.mailing.dto;

import java.io.Serializable;

/**
 * Document and address of one mailing row (JPQL constructor result).
 */
public class MailingEnderecoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cpfCnpj;

	private String logradouro;

	private String numero;

	private String cidade;

	private String estado;

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getLogradouro() {
		return logradouro;
	}

	public void setLogradouro(String logradouro) {
		this.logradouro = logradouro;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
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

	public MailingEnderecoDTO() {
	}

	/**
	 * A constructor expression passes values by position, so the select list must give document,
	 * street, number, city and state in exactly this order, all as strings.
	 */
	public MailingEnderecoDTO(String cpfCnpj, String logradouro, String numero, String cidade, String estado) {
		this.cpfCnpj = cpfCnpj;
		this.logradouro = logradouro;
		this.numero = numero;
		this.cidade = cidade;
		this.estado = estado;
	}

}
