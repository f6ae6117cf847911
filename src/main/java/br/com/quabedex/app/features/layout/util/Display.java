/*
 * FlexBoxLayout.setDisplay writes getValue into the layout's inline display style, replacing its
 * flex display.
 */
package br.com.quabedex.app.features.layout.util;

/**
 * CSS display values.
 */
public enum Display {

	INLINE_FLEX("inline-flex");

	private final String value;

	Display(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
