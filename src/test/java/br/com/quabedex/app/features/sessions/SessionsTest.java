/*
 * Checks how user sessions end and are counted, using rows in the sessions table. Each test
 * creates a user with novoUsuario and signs in with login, then reads or changes rows directly
 * through jdbc. The first test waits for a deactivated user's session row to turn inactive after a
 * heartbeat. The second sends a mock request carrying an inactive session's id through FilterMain.
 * The third links two users in a hierarchy and reads the total shown on the sessions page.
 */
package br.com.quabedex.app.features.sessions;

import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.server.VaadinSession;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sessions: the heartbeat ends the session of a deactivated user (job 4), FilterMain drops an HTTP
 * session whose row is inactive (job 1), and the sessions page counts the active sessions of the
 * user's hierarchy (job 18).
 */
class SessionsTest extends UsuarioTestBase {

	@Autowired
	private FilterMain filterMain;

	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	@Test
	void heartbeatEncerraSessaoDeUsuarioDesativado() throws Exception {
		EstruturaUsuario eu = novoUsuario("heartbeat", "", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		// The id of the HTTP session behind the Vaadin session is the key of the sessions row that
		// ativa looks up.
		String sessionId = VaadinSession.getCurrent().getSession().getId();
		assertTrue(ativa(sessionId));
		// The row is changed through plain SQL, so no service call tells the running session about
		// the change; the session has to notice it by itself.
		jdbc.update("update estrutura_usuario set ativo=0 where id=?", eu.getId());
		// Records a heartbeat as just received, which is the event whose handling this test waits
		// for.
		UI.getCurrent().getInternals().setLastHeartbeatTimestamp(System.currentTimeMillis());
		// Polls at most 50 times with 200 ms between polls, so it waits about 10 seconds at most
		// and stops as soon as the row is no longer active.
		for (int i = 0; i < 50 && ativa(sessionId); i++) {
			Thread.sleep(200);
		}
		assertFalse(ativa(sessionId));
	}

	@Test
	void filterMainDerrubaSessaoInativa() throws Exception {
		EstruturaUsuario eu = novoUsuario("derruba", "", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		String sessionId = VaadinSession.getCurrent().getSession().getId();
		// Only the session row is marked inactive and the user stays active, so the filter has to
		// react to the session row itself.
		jdbc.update("update sessions set ativa=0 where session_id=?", sessionId);

		// The mock session reuses the logged-in session's id, so the filter finds the row that was
		// just made inactive.
		MockHttpSession session = new MockHttpSession(null, sessionId);
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/home");
		req.addHeader("Host", "localhost:8080");
		req.setSession(session);
		filterMain.doFilter(req, new MockHttpServletResponse(), new MockFilterChain());
		// The mock session reports invalid only after invalidate() has been called on it, which
		// shows the filter dropped it.
		assertTrue(session.isInvalid());
	}

	@Test
	void sessoesAtivasDaHierarquia() {
		EstruturaUsuario membro = novoUsuario("membro", "", UsuarioPerfilEnum.COMERCIAL);
		EstruturaUsuario chefe = novoUsuario("chefe", "SESSIONS_VIEW", UsuarioPerfilEnum.ADMINISTRATIVO);
		// Puts membro under chefe, so chefe's sessions page also counts membro's sessions.
		hierarquiaService.setHierarquia(chefe, Set.of(membro.getId()));
		login(membro.getUsuario().getLogin(), SENHA, "");
		novaSessao();
		login(chefe.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("sessions");
		// The total of 2 is membro's session, opened before novaSessao, plus chefe's own current
		// session.
		_get(Span.class, spec -> spec.withText("Total: 2"));
	}

	/**
	 * count(*) always returns one row, so the query gives 0 rather than nothing when no active row
	 * has this id.
	 */
	private boolean ativa(String sessionId) {
		return jdbc.queryForObject("select count(*) from sessions where session_id=? and ativa=1", Integer.class, sessionId) > 0;
	}
}
