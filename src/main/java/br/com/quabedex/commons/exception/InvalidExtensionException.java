/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package br.com.quabedex.commons.exception;

public class InvalidExtensionException extends Exception {

	private static final long serialVersionUID = -7181693216036097645L;

	public InvalidExtensionException(String message) {
		super(message);
	}

}
