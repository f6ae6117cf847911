package br.com.quabedex.app.features.shared.exception;

/**
 * Unchecked error of a business rule; its message is meant to be shown to the user.
 */
public class BusinessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}
