/*
 * Checked exception carrying only a message, raised when an HTTP call to an outside server fails.
 */
package br.com.quabedex.integreation.conexaoExterna.exception;

public class ExternalConnectionException extends Exception {

	/**
	 * serial version
	 */
	private static final long serialVersionUID = 1L;

	public ExternalConnectionException(final String message) {
		super(message);
	}

}
