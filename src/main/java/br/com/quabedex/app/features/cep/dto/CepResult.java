package br.com.quabedex.app.features.cep.dto;

import java.io.Serializable;

/**
 * The address found for a CEP: city, state, street and neighbourhood. cepGeral is true when the CEP
 * is the single CEP of a whole locality, so street and neighbourhood are empty.
 */
public class CepResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String cidade;
	private final String estado;
	private final String logradouro;
	private final String bairro;
	private final boolean cepGeral;

	public CepResult(String cidade, String estado, String logradouro, String bairro, boolean cepGeral) {
		this.cidade = cidade;
		this.estado = estado;
		this.logradouro = logradouro;
		this.bairro = bairro;
		this.cepGeral = cepGeral;
	}

	public String getCidade() {
		return cidade;
	}

	public String getEstado() {
		return estado;
	}

	public String getLogradouro() {
		return logradouro;
	}

	public String getBairro() {
		return bairro;
	}

	public boolean isCepGeral() {
		return cepGeral;
	}
}
