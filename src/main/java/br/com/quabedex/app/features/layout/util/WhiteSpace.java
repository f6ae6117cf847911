/*
 * Enum of CSS white-space keywords; getValue returns the literal CSS text of each constant.
 */
package br.com.quabedex.app.features.layout.util;

/**
 * CSS white-space values.
 */
public enum WhiteSpace {

	PRE_WRAP("pre-wrap");

	private final String value;

	WhiteSpace(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
