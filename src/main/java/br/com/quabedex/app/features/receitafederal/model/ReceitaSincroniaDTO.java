package br.com.quabedex.app.features.receitafederal.model;

import br.com.quabedex.app.features.mailing.model.Mailing;

import java.io.Serializable;

/**
 * Outcome of one forced Receita sync: the CNPJ, and either the synced mailing or the error.
 */
public class ReceitaSincroniaDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cpfCnpj;

	private String erro;

	private Mailing mailing;

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getErro() {
		return erro;
	}

	public void setErro(String erro) {
		this.erro = erro;
	}

	public Mailing getMailing() {
		return mailing;
	}

	public void setMailing(Mailing mailing) {
		this.mailing = mailing;
	}
}
