package br.com.quabedex.app.components;

import com.vaadin.flow.component.sidenav.SideNav;

/**
 * The side navigation menu of the drawer; holds AppNavItem entries and groups.
 */
public class AppNav extends SideNav {

	private static final long serialVersionUID = 1L;

	public AppNav() {
		super();
	}
}
