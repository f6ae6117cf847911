package br.com.quabedex.app.components;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.sidenav.SideNavItem;

/**
 * An entry of the side navigation. An empty path makes a group header that does not navigate.
 */
public class AppNavItem extends SideNavItem {

	private static final long serialVersionUID = 1L;

	public AppNavItem(String label, String path, Component icon) {
		super(label);
		if (path != null && !path.isEmpty()) {
			setPath(path);
		}
		setPrefixComponent(icon);
	}

	public AppNavItem(String label, Class<? extends Component> view, Component icon) {
		super(label, view, icon);
	}
}
