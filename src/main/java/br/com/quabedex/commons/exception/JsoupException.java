/*
 * Checked exception with a message; setStackTraceExtended swaps in a given stack trace and returns
 * the same instance for chaining.
 */
package br.com.quabedex.commons.exception;

public class JsoupException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsoupException(String message) {
		super(message);
	}

	public JsoupException setStackTraceExtended(StackTraceElement[] stackTrace) {
		super.setStackTrace(stackTrace);
		return this;
	}

}
