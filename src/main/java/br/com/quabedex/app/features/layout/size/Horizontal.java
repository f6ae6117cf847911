/*
 * One constant covering both sides: FlexBoxLayout.setPadding writes its variable to padding-left
 * and padding-right, margins map to margin-left and margin-right, and setSpacing adds gap-x-l, the
 * large column gap.
 */
package br.com.quabedex.app.features.layout.size;

/**
 * Horizontal (left and right) sizes; RESPONSIVE_X falls back to the Lumo l space.
 */
public enum Horizontal implements Size {

	RESPONSIVE_X("var(--lumo-space-r-x, var(--lumo-space-l))", "gap-x-l");

	private final String variable;
	private final String spacingClassName;

	Horizontal(String variable, String spacingClassName) {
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
		return new String[] { "margin-left", "margin-right" };
	}

	@Override
	public String[] getPaddingAttributes() {
		return new String[] { "padding-left", "padding-right" };
	}
}
