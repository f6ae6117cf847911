/*
 * Sizes for the left edge only: setPadding writes the variable to padding-left and margins map to
 * margin-left, while setSpacing adds a class that sets the gap between columns rather than space
 * at the left.
 */
package br.com.quabedex.app.features.layout.size;

/**
 * Left sizes (Lumo space variables); spacing uses the Lumo column-gap utility classes.
 */
public enum Left implements Size {

	S("var(--lumo-space-s)", "gap-x-s"),
	M("var(--lumo-space-m)", "gap-x-m");

	private final String variable;
	private final String spacingClassName;

	Left(String variable, String spacingClassName) {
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
		return new String[] { "margin-left" };
	}

	@Override
	public String[] getPaddingAttributes() {
		return new String[] { "padding-left" };
	}
}
