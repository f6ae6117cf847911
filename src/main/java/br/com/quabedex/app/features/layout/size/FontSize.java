package br.com.quabedex.app.features.layout.size;

/**
 * Lumo font sizes; getValue is the CSS font-size value.
 */
public enum FontSize {

	XXS("var(--lumo-font-size-xxs)"),
	XS("var(--lumo-font-size-xs)"),
	S("var(--lumo-font-size-s)");

	private final String value;

	FontSize(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
