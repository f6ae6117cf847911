/*
 * Unchecked exception carrying only a message, so callers may throw it without declaring it.
 */
package br.com.quabedex.commons.exception;

public class FieldValidationException extends RuntimeException {

    private static final long serialVersionUID = 2723456610847302217L;

    public FieldValidationException(String message) {
        super(message);
    }

}
