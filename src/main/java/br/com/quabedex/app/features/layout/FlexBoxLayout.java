/*
 * Setters write CSS properties straight into the element's inline style. Padding helpers, driven
 * by the Size enums, always start from a cleared state. Spacing is applied as class names that the
 * layout remembers in spacings, so the next spacing call can swap them out; the spacing setters
 * return this for chaining.
 */
package br.com.quabedex.app.features.layout;

import br.com.quabedex.app.features.layout.size.Size;
import br.com.quabedex.app.features.layout.util.BorderRadius;
import br.com.quabedex.app.features.layout.util.BoxSizing;
import br.com.quabedex.app.features.layout.util.Display;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A FlexLayout with style helpers for background, border, padding and spacing (Lumo gap utility
 * classes).
 */
public class FlexBoxLayout extends FlexLayout {

	private static final long serialVersionUID = 1L;

	/**
	 * Every inline padding property that setPadding or setPaddingS may write; removePadding clears
	 * each one so no earlier value survives.
	 */
	private static final String[] PADDINGS = { "padding", "padding-top", "padding-right", "padding-bottom",
			"padding-left" };

	/**
	 * Only the class names this layout added for spacing, so a later spacing call removes exactly
	 * these and leaves classes added by other code alone.
	 */
	private final List<String> spacings = new ArrayList<>();

	public FlexBoxLayout() {
		super();
	}

	public FlexBoxLayout(Component... components) {
		super(components);
	}

	public FlexBoxLayout(FlexDirection direction) {
		super();
		setFlexDirection(direction);
	}

	public FlexBoxLayout(FlexDirection direction, Component... components) {
		super(components);
		setFlexDirection(direction);
	}

	public void setBackgroundColor(String value) {
		getStyle().set("background-color", value);
	}

	public void setBorder(Border.Style style, String width, Color color) {
		getStyle().set("border-style", style.getValue());
		getStyle().set("border-width", width);
		getStyle().set("border-color", color.getValue());
	}

	public void setBorderRadius(BorderRadius radius) {
		getStyle().set("border-radius", radius.getValue());
	}

	public void setBoxSizing(BoxSizing boxSizing) {
		getStyle().set("box-sizing", boxSizing.getValue());
	}

	public void setDisplay(Display display) {
		getStyle().set("display", display.getValue());
	}

	/**
	 * Example: setPadding(Horizontal.RESPONSIVE_X, Top.S) clears all padding, then sets
	 * padding-left and padding-right to the responsive variable and padding-top to
	 * var(--lumo-space-s). With no sizes, no inline padding is left.
	 */
	public void setPadding(Size... sizes) {
		removePadding();
		for (Size size : sizes) {
			for (String attribute : size.getPaddingAttributes()) {
				getStyle().set(attribute, size.getVariable());
			}
		}
	}

	public void setPaddingS() {
		removePadding();
		getStyle().set("padding", "var(--lumo-space-s)");
	}

	public void removePadding() {
		for (String attribute : PADDINGS) {
			getStyle().remove(attribute);
		}
	}

	/**
	 * Example: setSpacing(Right.S, Bottom.M) replaces earlier spacing classes with gap-x-s and
	 * gap-y-m; with no sizes it only removes them.
	 */
	public FlexBoxLayout setSpacing(Size... sizes) {
		List<String> classNames = new ArrayList<>();
		for (Size size : sizes) {
			classNames.add(size.getSpacingClassName());
		}
		return replaceSpacing(classNames.toArray(new String[0]));
	}

	public FlexBoxLayout setSpacingXS() {
		return replaceSpacing("gap-xs");
	}

	public FlexBoxLayout setSpacingS() {
		return replaceSpacing("gap-s");
	}

	public FlexBoxLayout setSpacingM() {
		return replaceSpacing("gap-m");
	}

	private FlexBoxLayout replaceSpacing(String... classNames) {
		spacings.forEach(this::removeClassName);
		spacings.clear();
		for (String className : classNames) {
			spacings.add(className);
			addClassName(className);
		}
		return this;
	}
}
