/*
 * A full-width horizontal row that pushes its children to both ends (BETWEEN) with no spacing, on
 * top of HorizontalContainer's defaults.
 */
package br.com.quabedex.app.components.containers;

import com.vaadin.flow.component.Component;

public class FooterContainer extends HorizontalContainer {
	private static final long serialVersionUID = 1L;

	public FooterContainer(Component... components) {
		super(components);
		setDefault();
	}

	private void setDefault() {
		setWidthFull();
		setJustifyContentMode(JustifyContentMode.BETWEEN);
		setSpacing(false);
	}

}
