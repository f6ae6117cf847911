/*
 * Unchecked exception type with no message or state of its own.
 */
package br.com.quabedex.app.features.cliente.service.exception;

public class ClienteInexistenteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

}
