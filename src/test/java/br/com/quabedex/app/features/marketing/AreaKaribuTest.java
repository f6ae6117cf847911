package br.com.quabedex.app.features.marketing;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.login.LoginView;

/**
 * Base of the marketing-area screen tests: the master's login is tried once more when the
 * authenticator code turned over between its computation and the check (the program accepts only
 * the current 30-second code).
 */
public abstract class AreaKaribuTest extends KaribuTest {

	@Override
	protected void loginMaster() {
		super.loginMaster();
		if (!_find(LoginView.class).isEmpty()) {
			super.loginMaster();
		}
	}
}
