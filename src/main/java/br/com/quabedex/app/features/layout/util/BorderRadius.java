package br.com.quabedex.app.features.layout.util;

/**
 * Lumo border radii; getValue is the CSS border-radius value.
 */
public enum BorderRadius {

	M("var(--lumo-border-radius-m)"),
	L("var(--lumo-border-radius-l)");

	private final String value;

	BorderRadius(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
