/*
 * UIUtils.setFontWeight writes getValue as font-weight; _600 needs its underscore because
 * identifiers can't begin with a digit.
 */
package br.com.quabedex.app.features.layout.size;

/**
 * CSS font-weight values.
 */
public enum FontWeight {

	_600("600");

	private final String value;

	FontWeight(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
