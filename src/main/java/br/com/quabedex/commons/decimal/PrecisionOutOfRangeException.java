/*
 * Unchecked exception whose message states the inclusive precision bounds it receives.
 */
package br.com.quabedex.commons.decimal;

public class PrecisionOutOfRangeException extends RuntimeException {

	private static final long serialVersionUID = -1979646290627434929L;

	public PrecisionOutOfRangeException(int min, int max) {
		super(String.format("Precision exceeds bounds. Set precision between %d and %d, inclusive.", min, max));
	}

}
