/*
 * A horizontal layout with preset defaults: small text and padding classes, wrapping, baseline
 * alignment and spacing. Each fluent setter changes one setting and returns this, so calls can be
 * chained. The row can also carry any object in dataObject for callers to attach.
 */
package br.com.quabedex.app.components.containers;

import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.Shadow;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

public class HorizontalContainer extends HorizontalLayout {
	private static final long serialVersionUID = 1L;
	/**
	 * Never read by the layout itself; it is only stored and returned.
	 */
	private Object dataObject;

	public HorizontalContainer(Component... components) {
		super(components);
		setDefault();
	}

	public Object getDataObject() {
		return dataObject;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}

	/**
	 * Wrapping is on by default, so children move to a new line instead of overflowing; setNoWrap
	 * turns it off.
	 */
	private void setDefault() {
		addClassNames("text-xs", "p-xs");
		getStyle().set("flex-wrap", "wrap");
		setAlignItems(Alignment.BASELINE);
		setSpacing(true);
	}

	public HorizontalContainer setNoWrap() {
		getStyle().set("flex-wrap", "nowrap");
		return this;
	}

	public HorizontalContainer setStartAlign() {
		setAlignItems(Alignment.START);
		return this;
	}

	public HorizontalContainer setTransparent() {
		getElement().getStyle().set("background", "transparent");
		return this;
	}

	public HorizontalContainer setHorizontalFull() {
		setWidthFull();
		return this;
	}

	public HorizontalContainer setVerticalFull() {
		setHeightFull();
		return this;
	}

	public HorizontalContainer setVerticalAlign(Alignment alignment) {
		setAlignItems(alignment);
		return this;
	}
	
	public HorizontalContainer setHorizontalAlign(JustifyContentMode alignment) {
		// A null argument falls back to BETWEEN instead of being passed on, so the items spread to
		// both ends.
		if(alignment == null) {
			setJustifyContentMode(JustifyContentMode.BETWEEN);
		}else {
			setJustifyContentMode(alignment);
		}
		return this;
	}

	/**
	 * Delegates to UIUtils with this row as the target, then returns this for chaining.
	 */
	public HorizontalContainer setShadow(Shadow shadow) {
		UIUtils.setShadow(shadow, this);
		return this;
	}
	
	public HorizontalContainer setBackgroundColor(Color color) {
		UIUtils.setBackgroundColor(color, this);
		return this;
	}
	
	public HorizontalContainer setPaddingOn() {
		setPadding(true);
		return this;
	}
	
	public HorizontalContainer setPaddingOff() {
		setPadding(false);
		return this;
	}
	
	public HorizontalContainer setSpacingOn() {
		setSpacing(true);
		return this;
	}

	public HorizontalContainer setSpacingOff() {
		setSpacing(false);
		return this;
	}


}
