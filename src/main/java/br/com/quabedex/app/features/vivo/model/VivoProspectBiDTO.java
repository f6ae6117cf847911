package br.com.quabedex.app.features.vivo.model;

import java.io.Serializable;

/**
 * Document, CEP and address number of one row of a generated Prospect BI file.
 */
public class VivoProspectBiDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cnpj;

	private String cep;

	private String numero;

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

}
