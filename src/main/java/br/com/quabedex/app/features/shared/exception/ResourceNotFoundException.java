/*
 * Unchecked exception with only the implicit no-argument constructor, so no message.
 */
package br.com.quabedex.app.features.shared.exception;

public class ResourceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

}
