// Stand-in for the tatu ColorPicker add-on's ColorPicker: a colour field over a native <input type=color>; written for this project.
package org.vaadin.addons.tatu;

import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Input;
import com.vaadin.flow.component.shared.HasThemeVariant;

/**
 * Colour field whose value is a CSS colour string such as {@code #eaeaea}; the browser's colour input picks it.
 * The {@link ColorPickerVariant#COMPACT} variant shows only the swatch.
 */
public class ColorPicker extends CustomField<String> implements HasThemeVariant<ColorPickerVariant> {

	private static final long serialVersionUID = 1L;

	private final Input input = new Input();

	public ColorPicker() {
		input.setType("color");
		input.getStyle().set("width", "3em").set("height", "2em").set("padding", "0").set("border", "none")
				.set("background", "none").set("cursor", "pointer");
		// the native input reports its value on "change"; CustomField then reads it via generateModelValue
		input.setValueChangeMode(com.vaadin.flow.data.value.ValueChangeMode.ON_CHANGE);
		input.addValueChangeListener(e -> updateValue());
		add(input);
	}

	@Override
	protected String generateModelValue() {
		String v = input.getValue();
		return v == null || v.isEmpty() ? null : v;
	}

	@Override
	protected void setPresentationValue(String color) {
		input.setValue(color == null ? "" : toHex(color));
	}

	/** The native input takes only #rrggbb; #rgb is expanded, anything else is passed as given. */
	private static String toHex(String color) {
		String c = color.trim();
		if (c.matches("#[0-9a-fA-F]{3}")) {
			return "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
		}
		return c;
	}
}
