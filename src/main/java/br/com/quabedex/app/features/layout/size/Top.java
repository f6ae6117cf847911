/*
 * Sizes for the top edge: setPadding writes the variable to padding-top and margins map to
 * margin-top, while spacing classes act between rows, not above the first. RESPONSIVE_X takes
 * --lumo-space-r-x, or the Lumo l space if that is undefined.
 */
package br.com.quabedex.app.features.layout.size;

/**
 * Top sizes (Lumo space variables); spacing uses the Lumo row-gap utility classes.
 */
public enum Top implements Size {

	S("var(--lumo-space-s)", "gap-y-s"),
	M("var(--lumo-space-m)", "gap-y-m"),
	RESPONSIVE_X("var(--lumo-space-r-x, var(--lumo-space-l))", "gap-y-l");

	private final String variable;
	private final String spacingClassName;

	Top(String variable, String spacingClassName) {
		this.variable = variable;
		this.spacingClassName = spacingClassName;
	}

	@Override
	public String getVariable() {
		return variable;
	}

	@Override
	public String getSpacingClassName() {
		return spacingClassName;
	}

	@Override
	public String[] getMarginAttributes() {
		return new String[] { "margin-top" };
	}

	@Override
	public String[] getPaddingAttributes() {
		return new String[] { "padding-top" };
	}
}
