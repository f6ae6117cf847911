/*
 * Runs the whole application under Karibu. After logging in as the seeded master, the first test
 * walks the side menu tree and opens every path found, collecting failures so that a single run
 * reports all broken routes; the second checks that a wrong code keeps the login page.
 */
package br.com.quabedex.app;

import br.com.quabedex.app.components.AppNav;
import br.com.quabedex.app.features.dicasistema.DicaHomeView;
import br.com.quabedex.app.features.login.LoginView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.sidenav.SideNavItem;
import com.vaadin.flow.router.HasErrorParameter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program starts on its schema and seed data: the seeded master logs in with its second
 * factor, lands on the home page with its tips, and every route of the menu opens.
 */
class StartupTest extends KaribuTest {

	@Test
	void masterLogsInAndOpensEveryMenuRoute() {
		loginMaster();
		assertTrue(_find(LoginView.class).isEmpty(), "still on the login page");
		_get(DicaHomeView.class);

		List<String> paths = new ArrayList<>();
		_get(AppNav.class).getItems().forEach(item -> collect(item, paths));
		// Requiring more than 20 paths guards against an unloaded menu, which would let the loop
		// below pass with nothing checked.
		assertTrue(paths.size() > 20, "menu: " + paths);
		List<String> failed = new ArrayList<>();
		for (String path : paths) {
			try {
				UI.getCurrent().navigate(path);
				// The first target of the router chain is the view now shown; an error view, or a
				// fall back to LoginView, marks the route as failed.
				Object view = UI.getCurrent().getInternals().getActiveRouterTargetsChain().get(0);
				if (view instanceof HasErrorParameter || view instanceof LoginView) {
					failed.add(path + ": " + view.getClass().getSimpleName());
				}
			} catch (Exception e) {
				failed.add(path + ": " + e);
			}
		}
		assertEquals(List.of(), failed);
	}

	@Test
	void wrongCodeKeepsTheUserOnTheLoginPage() {
		// Picks a six-digit code that differs from the current one, so the test cannot pass by
		// chance.
		login(MASTER_LOGIN, MASTER_SENHA, "000000".equals(totp(MASTER_SECRET)) ? "111111" : "000000");
		assertFalse(_find(LoginView.class).isEmpty());
	}

	private void collect(SideNavItem item, List<String> paths) {
		if (item.getPath() != null) {
			paths.add(item.getPath());
		}
		// Recursion reaches nested items, and an item without a path adds only its children.
		item.getItems().forEach(child -> collect(child, paths));
	}
}
