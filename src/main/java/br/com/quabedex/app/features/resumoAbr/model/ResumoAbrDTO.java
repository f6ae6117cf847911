package br.com.quabedex.app.features.resumoAbr.model;

import java.io.Serializable;

/**
 * Result of a single portability lookup, ready for display: number, carrier name and porting date.
 */
public class ResumoAbrDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String telefone;

	private String operadora;

	private String portabilidade;

	public String getTelefone() {
		return telefone;
	}

	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}

	public String getOperadora() {
		return operadora;
	}

	public void setOperadora(String operadora) {
		this.operadora = operadora;
	}

	public String getPortabilidade() {
		return portabilidade;
	}

	public void setPortabilidade(String portabilidade) {
		this.portabilidade = portabilidade;
	}
}
