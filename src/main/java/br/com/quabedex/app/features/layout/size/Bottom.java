/*
 * Sizes for the bottom edge: FlexBoxLayout.setPadding writes the variable into padding-bottom, and
 * setSpacing adds the class, which sets the gap between rows rather than space below the last.
 * Each attribute getter returns a new array.
 */
package br.com.quabedex.app.features.layout.size;

/**
 * Bottom sizes (Lumo space variables); spacing uses the Lumo row-gap utility classes.
 */
public enum Bottom implements Size {

	S("var(--lumo-space-s)", "gap-y-s"),
	M("var(--lumo-space-m)", "gap-y-m");

	private final String variable;
	private final String spacingClassName;

	Bottom(String variable, String spacingClassName) {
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
		return new String[] { "margin-bottom" };
	}

	@Override
	public String[] getPaddingAttributes() {
		return new String[] { "padding-bottom" };
	}
}
