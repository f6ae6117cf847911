/*
 * XS, S and M sizes for the right edge: setPadding writes the variable to padding-right and
 * margins map to margin-right, while setSpacing adds a class setting the gap between columns, not
 * space at the right.
 */
package br.com.quabedex.app.features.layout.size;

/**
 * Right sizes (Lumo space variables); spacing uses the Lumo column-gap utility classes.
 */
public enum Right implements Size {

	XS("var(--lumo-space-xs)", "gap-x-xs"),
	S("var(--lumo-space-s)", "gap-x-s"),
	M("var(--lumo-space-m)", "gap-x-m");

	private final String variable;
	private final String spacingClassName;

	Right(String variable, String spacingClassName) {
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
		return new String[] { "margin-right" };
	}

	@Override
	public String[] getPaddingAttributes() {
		return new String[] { "padding-right" };
	}
}
