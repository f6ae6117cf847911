package br.com.quabedex.app.features.usuario;

import br.com.quabedex.app.features.dicasistema.DicaHomeView;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.login.LoginView;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.views.UsuarioFormView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

import static com.github.mvysny.kaributesting.v10.ContextMenuKt._clickItemWithCaption;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Cadastro de Usuários (add with a Modelo, welcome e-mail) and the new user's first login with the
 * authenticator mode within its first 48 hours; the sessions row of a login, its end by "Encerrar
 * Sessão" and by the expiry of the HTTP session (jobs 6, 8, 10, sessions listener).
 */
class UsuarioCadastroLoginTest extends UsuarioTestBase {

	@Test
	@SuppressWarnings("unchecked")
	void adicionarUsuarioComModeloEPrimeiroLoginPeloAutenticador() throws Exception {
		EstruturaUsuario modelo = novoUsuario("modelo", "SESSIONS_VIEW,EQUIPE_VIEW", UsuarioPerfilEnum.COMERCIAL);
		EstruturaUsuario admin = novoUsuario("admin", "CADASTRO_USUARIO_VIEW,CADASTRO_USUARIO_SAVE", UsuarioPerfilEnum.ADMINISTRATIVO);
		eus.salvarHierarquia(admin.getUsuario().getId(), Set.of(modelo.getId()), admin);
		login(admin.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("cadastro-usuario");

		_click(_get(Button.class, spec -> spec.withText("Adicionar")));
		UsuarioFormView form = _get(UsuarioFormView.class);
		String nome = "ana" + System.nanoTime();
		String email = nome + "@x.example";
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Nome")), "Ana " + nome);
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Login")), nome);
		_setValue(_get(form, EmailField.class, spec -> spec.withLabel("Email")), email);
		_setValue(_get(form, ComboBox.class, spec -> spec.withLabel("Perfil")), UsuarioPerfilEnum.COMERCIAL);
		ComboBox<HierarquiaDTO> cbModelo = _get(form, ComboBox.class, spec -> spec.withLabel("Modelo"));
		HierarquiaDTO dtoModelo = cbModelo.getListDataView().getItems()
				.filter(h -> h.getLogin().equals(modelo.getUsuario().getLogin())).findFirst().orElseThrow();
		_setValue(cbModelo, dtoModelo);
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));

		String login = nome + "@acme";
		Long usuarioId = jdbc.queryForObject("select id from usuario where login=?", Long.class, login);
		String rules = jdbc.queryForObject("select rules from estrutura_usuario where usuario_id=?", String.class, usuarioId);
		assertEquals(Set.of("SESSIONS_VIEW", "EQUIPE_VIEW"), Set.of(rules.replaceFirst("^,", "").split(",")), "rules copied from the Modelo");
		assertEquals(1, jdbc.queryForObject("select count(*) from usuario_senhas where usuario_id=? and senha1 is not null",
				Integer.class, usuarioId));

		String senha = senhaDoEmailDeBoasVindas(email);
		novaSessao();
		login(login, senha, "");
		assertTrue(_find(LoginView.class).isEmpty(), "a new user logs in with the authenticator mode in its first 48 h");
		_get(DicaHomeView.class);
		assertEquals(1, jdbc.queryForObject("select count(*) from sessions s join estrutura_usuario eu on s.estrutura_usuario_id=eu.id"
				+ " where eu.usuario_id=? and s.ativa=1 and s.session_id=?", Integer.class, usuarioId, sessionId()));
	}

	@Test
	void encerrarSessaoTerminaALinhaDaSessao() {
		EstruturaUsuario eu = novoUsuario("logout", "", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		String sessionId = sessionId();
		assertTrue(ativa(sessionId));
		MenuBar perfil = _find(MenuBar.class).stream()
				.filter(m -> m.getItems().stream().anyMatch(i -> i.getSubMenu().getItems().stream()
						.anyMatch(s -> "Encerrar Sessão".equals(s.getText()))))
				.findFirst().orElseThrow();
		_clickItemWithCaption(perfil, "Encerrar Sessão");
		assertTrue(encerrada(sessionId), "sessions row still ativa");
	}

	@Test
	void sessaoExpiradaFicaInativa() {
		EstruturaUsuario eu = novoUsuario("expira", "", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		String sessionId = sessionId();
		assertTrue(ativa(sessionId));
		// what the servlet container does when the session times out: the registered listeners are told
		var listeners = ctx.getBeansOfType(HttpSessionListener.class).values();
		assertFalse(listeners.isEmpty(), "no HttpSessionListener registered");
		HttpSessionEvent event = new HttpSessionEvent(new MockHttpSession(null, sessionId));
		listeners.forEach(l -> l.sessionDestroyed(event));
		assertTrue(encerrada(sessionId), "sessions row still ativa");
	}

	private String sessionId() {
		return VaadinSession.getCurrent().getSession().getId();
	}

	private boolean ativa(String sessionId) {
		return jdbc.queryForObject("select count(*) from sessions where session_id=? and ativa=1", Integer.class, sessionId) > 0;
	}

	/** The row is ended asynchronously (asyncDefault): waits up to 10 s. */
	private boolean encerrada(String sessionId) {
		for (int i = 0; i < 50 && ativa(sessionId); i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return !ativa(sessionId);
	}

	private String senhaDoEmailDeBoasVindas(String email) throws Exception {
		for (int i = 0; i < 50; i++) {
			JSONArray mails = mailsTo(email);
			for (int j = 0; j < mails.length(); j++) {
				JSONObject m = mails.getJSONObject(j);
				Matcher senha = Pattern.compile("Senha: <B>([^<]+)</B>").matcher(m.optString("html"));
				if (m.optString("subject").startsWith("Seu cadastro foi criado") && senha.find()) {
					assertTrue(m.optString("html").contains("48 horas"));
					return senha.group(1);
				}
			}
			Thread.sleep(200);
		}
		assertNotNull(null, "no welcome e-mail to " + email);
		return null;
	}
}
