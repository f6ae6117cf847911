// Stand-in for the crudui add-on's crud layout: filter bar, toolbar and grid area of a GridCrud; written for this project.
package org.vaadin.crudui.layout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Layout of a GridCrud: a header row with the filter components on the left and the toolbar (the crud buttons and
 * any added components) on the right, and the main component (the grid) below, filling the rest.
 */
public class CrudLayout extends VerticalLayout {

	private static final long serialVersionUID = 1L;

	private final HorizontalLayout filterLayout = new HorizontalLayout();
	private final HorizontalLayout toolbarLayout = new HorizontalLayout();
	private final HorizontalLayout header = new HorizontalLayout(filterLayout, toolbarLayout);

	public CrudLayout() {
		setPadding(false);
		setSpacing(true);
		filterLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.BASELINE);
		toolbarLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.BASELINE);
		header.setWidthFull();
		header.setFlexGrow(1, filterLayout);
		header.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		header.getStyle().set("flex-wrap", "wrap");
		filterLayout.getStyle().set("flex-wrap", "wrap");
		toolbarLayout.getStyle().set("flex-wrap", "wrap");
		add(header);
	}

	/** Puts a component in the toolbar, before the crud buttons. */
	public void addToolbarComponent(Component component) {
		toolbarLayout.addComponentAtIndex(toolbarLayout.getComponentCount() - crudButtons, component);
	}

	/** Puts a component in the filter bar. */
	public void addFilterComponent(Component component) {
		filterLayout.add(component);
	}

	private int crudButtons;

	/** Puts one of the crud's own buttons at the end of the toolbar. */
	public void addCrudButton(Component button) {
		toolbarLayout.add(button);
		crudButtons++;
	}

	/** Sets the component shown below the header, growing to fill the layout. */
	public void setMainComponent(Component component) {
		add(component);
		setFlexGrow(1, component);
	}
}
