/*
 * Immutable pair of a CEP and a number, used as a key. Both equals and hashCode use the two
 * fields, so HashSet and HashMap treat matching pairs as duplicates. Strings are compared exactly,
 * so "01001-000" and "01001000" are different keys.
 */
package br.com.quabedex.app.features.shared.handle;

import java.io.Serializable;
import java.util.Objects;

/**
 * A CEP and street number pair read from a spreadsheet; equal when both match.
 */
public class HandlerCepNumero implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String cep;
	private final String numero;

	public HandlerCepNumero(String cep, String numero) {
		this.cep = cep;
		this.numero = numero;
	}

	public String getCep() {
		return cep;
	}

	public String getNumero() {
		return numero;
	}

	@Override
	public int hashCode() {
		return Objects.hash(cep, numero);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HandlerCepNumero)) {
			return false;
		}
		HandlerCepNumero other = (HandlerCepNumero) obj;
		// Objects.equals makes a null field match only another null.
		return Objects.equals(cep, other.cep) && Objects.equals(numero, other.numero);
	}
}
