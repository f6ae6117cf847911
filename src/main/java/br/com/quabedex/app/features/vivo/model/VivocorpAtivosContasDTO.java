/*
 * Serializable carrier for a client's row id, its name and its list of account codes, built either
 * empty or through the three-argument constructor.
 */
package br.com.quabedex.app.features.vivo.model;

import java.io.Serializable;
import java.util.List;

public class VivocorpAtivosContasDTO implements Serializable {


	private static final long serialVersionUID = 1L;

	private String rowIdCliente;
	
	private List<String> codigoContas;
	
	private String nomeCliente;

	
	public VivocorpAtivosContasDTO() {
		
	}
	public VivocorpAtivosContasDTO(String rowIdCliente, List<String> codigoContas, String nomeCliente) {
		super();
		this.rowIdCliente = rowIdCliente;
		// The list is stored by reference, so later changes to the caller's list show through
		// getCodigoContas; the setter does the same.
		this.codigoContas = codigoContas;
		this.nomeCliente = nomeCliente;
	}

	public String getRowIdCliente() {
		return rowIdCliente;
	}

	public void setRowIdCliente(String rowIdCliente) {
		this.rowIdCliente = rowIdCliente;
	}

	public List<String> getCodigoContas() {
		return codigoContas;
	}

	public void setCodigoContas(List<String> codigoContas) {
		this.codigoContas = codigoContas;
	}
	public String getNomeCliente() {
		return nomeCliente;
	}
	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
	}



	
}
