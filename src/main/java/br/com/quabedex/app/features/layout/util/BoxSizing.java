/*
 * FlexBoxLayout.setBoxSizing writes getValue into the layout's inline box-sizing style.
 */
package br.com.quabedex.app.features.layout.util;

/**
 * CSS box-sizing values.
 */
public enum BoxSizing {

	BORDER_BOX("border-box");

	private final String value;

	BoxSizing(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
