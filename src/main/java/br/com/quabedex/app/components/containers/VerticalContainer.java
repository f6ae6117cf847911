/*
 * A vertical layout with start-aligned, unspaced, margin-free defaults. Fluent setters return this
 * for chaining, and a dataObject slot holds any value a caller attaches. Container uses one as its
 * scrollable content area.
 */
package br.com.quabedex.app.components.containers;

import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class VerticalContainer extends VerticalLayout {
	private static final long serialVersionUID = 1L;

	private Object dataObject;

	public Object getDataObject() {
		return dataObject;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}

	public void setBackgroundColor(Color color) {
		// Unlike HorizontalContainer, which goes through UIUtils, this writes the CSS straight
		// from color.getValue(), so a null color throws a NullPointerException.
		getStyle().set("background-color", color.getValue());
	}

	public VerticalContainer(Component... components) {
		super(components);
		setDefaults();
	}

	/**
	 * Expand full área
	 */
	public VerticalContainer setFull() {
		setHeightFull();
		setWidthFull();
		return this;
	}

	/**
	 * Spacing and margin start off; call setSpacingOn or setPaddingOn to add gaps.
	 */
	private void setDefaults() {
		addClassNames("text-xs", "p-s");
		setAlignItems(Alignment.START);
		setJustifyContentMode(JustifyContentMode.START);
		setSpacing(false);
		setMargin(false);
	}

	public void setTransparent() {
		getElement().getStyle().set("background", "transparent");
	}

	public VerticalContainer setVerticalAlign(Alignment alignment) {
		setAlignItems(alignment);
		return this;
	}

	/**
	 * In a column, justify-content spreads children along the vertical axis; null falls back to
	 * BETWEEN.
	 */
	public VerticalContainer setHorizontalAlign(JustifyContentMode alignment) {
		if(alignment == null) {
			setJustifyContentMode(JustifyContentMode.BETWEEN);
		}else {
			setJustifyContentMode(alignment);
		}
		return this;
	}

	/**
	 * This overload is picked by argument type: an Alignment sets cross-axis alignment, the same
	 * as setVerticalAlign.
	 */
	public VerticalContainer setHorizontalAlign(Alignment align) {
		setAlignItems(align);
		return this;
	}

	public VerticalContainer setShadow(Shadow shadow) {
		UIUtils.setShadow(shadow, this);
		return this;
	}
	
	public VerticalContainer setPaddingOn() {
		setPadding(true);
		return this;
	}
	
	public VerticalContainer setPaddingOff() {
		setPadding(false);
		return this;
	}
	
	public VerticalContainer setSpacingOn() {
		setSpacing(true);
		return this;
	}

	public VerticalContainer setSpacingOff() {
		setSpacing(false);
		return this;
	}
	
}
