package br.com.quabedex.app.features.whatsapp;

import com.vaadin.flow.component.button.Button;

/**
 * Pairs a count with a button and the button's name. Every field starts null, and each setter
 * stores whatever it is given, including null.
 */
class EtapaNotRead {
	private Integer qtde;
	private Button button;
	private String nomeButton;
	/**
	 * @return the qtde
	 */
	public Integer getQtde() {
		return qtde;
	}
	/**
	 * @param qtde the qtde to set
	 */
	public void setQtde(Integer qtde) {
		this.qtde = qtde;
	}
	/**
	 * @return the button
	 */
	public Button getButton() {
		return button;
	}
	/**
	 * @param button the button to set
	 */
	public void setButton(Button button) {
		this.button = button;
	}
	/**
	 * @return the nomeButton
	 */
	public String getNomeButton() {
		return nomeButton;
	}
	/**
	 * @param nomeButton the nomeButton to set
	 */
	public void setNomeButton(String nomeButton) {
		this.nomeButton = nomeButton;
	}
	
}
