package br.com.quabedex.app.features.importacoes.service;

import java.io.Serializable;

/**
 * Highest revision of an order seen in a status file, with the status of that revision.
 */
public class RevisaoStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer revisao;

	private String status;

	public Integer getRevisao() {
		return revisao;
	}

	public void setRevisao(Integer revisao) {
		this.revisao = revisao;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
