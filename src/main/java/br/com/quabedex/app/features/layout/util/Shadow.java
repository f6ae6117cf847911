package br.com.quabedex.app.features.layout.util;

/**
 * Lumo box shadows; getValue is the CSS box-shadow value.
 */
public enum Shadow {

	XS("var(--lumo-box-shadow-xs)"),
	S("var(--lumo-box-shadow-s)"),
	M("var(--lumo-box-shadow-m)");

	private final String value;

	Shadow(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
