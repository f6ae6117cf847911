package br.com.quabedex.app.features.layout;

/**
 * Lumo text colours; getValue is the CSS color value.
 */
public enum TextColor {

	HEADER("var(--lumo-header-text-color)"),
	BODY("var(--lumo-body-text-color)"),
	PRIMARY("var(--lumo-primary-text-color)"),
	TERTIARY("var(--lumo-tertiary-text-color)");

	private final String value;

	TextColor(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
