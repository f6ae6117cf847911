/*
 * UIUtils.setTextAlign writes getValue into the text-align style of each component passed to it.
 */
package br.com.quabedex.app.features.layout.util;

/**
 * CSS text-align values.
 */
public enum TextAlign {

	CENTER("center"),
	RIGHT("right");

	private final String value;

	TextAlign(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
