// Stand-in for the tatu ColorPicker add-on's ColorPickerVariant: theme variants of the colour field; written for this project.
package org.vaadin.addons.tatu;

import com.vaadin.flow.component.shared.ThemeVariant;

/**
 * Theme variants of {@link ColorPicker}.
 */
public enum ColorPickerVariant implements ThemeVariant {
	COMPACT("compact");

	private final String variant;

	ColorPickerVariant(String variant) {
		this.variant = variant;
	}

	@Override
	public String getVariantName() {
		return variant;
	}
}
