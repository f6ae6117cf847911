/*
 * Pairs a drawn Integer with the Card it belongs to; Java serialization of an instance succeeds
 * only if the referenced Card is itself Serializable.
 */
package br.com.quabedex.app.features.layout;

import br.com.quabedex.app.components.Card;

import java.io.Serializable;

/**
 * A random number drawn for a card by ColorService.
 */
public class ColorDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer number;
	private Card card;

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}
}
