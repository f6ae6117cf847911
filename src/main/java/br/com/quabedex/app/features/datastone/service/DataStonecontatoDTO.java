package br.com.quabedex.app.features.datastone.service;

import br.com.quabedex.app.features.datastone.model.DataStoneContatoTipoEnum;

import java.io.Serializable;

/**
 * One contact of an enrichment record, flattened with the partner it belongs to (empty name for the
 * company's own contacts).
 */
public class DataStonecontatoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String nomeSocio;

	private String cpfSocio;

	private DataStoneContatoTipoEnum tipo;

	private String valor;

	public String getNomeSocio() {
		return nomeSocio;
	}

	public void setNomeSocio(String nomeSocio) {
		this.nomeSocio = nomeSocio;
	}

	public String getCpfSocio() {
		return cpfSocio;
	}

	public void setCpfSocio(String cpfSocio) {
		this.cpfSocio = cpfSocio;
	}

	public DataStoneContatoTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(DataStoneContatoTipoEnum tipo) {
		this.tipo = tipo;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
