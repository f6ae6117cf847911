/*
 * UIUtils.setOverflow writes getValue into each given component's overflow style.
 */
package br.com.quabedex.app.features.layout.util;

/**
 * CSS overflow values.
 */
public enum Overflow {

	AUTO("auto");

	private final String value;

	Overflow(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
