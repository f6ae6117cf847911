/*
 * Tests the user registry and login flows by driving the Vaadin views in-process through Karibu
 * locators (_get, _click, _setValue), then checking the outcome directly in the database through
 * jdbc. Users come from novoUsuario in the base class with the password SENHA. A password the
 * program sends by e-mail reaches the test only through senhaDoEmail, which polls the mail
 * service. A later login as another person goes through novaSessao, which gives a fresh Vaadin
 * session. Rows of the sessions table are read with ativa, and because a session ends
 * asynchronously, encerrada polls until the row is no longer active.
 */
package br.com.quabedex.app.features.usuario;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.features.dicasistema.DicaHomeView;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.login.LoginView;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.dto.UsuarioCopyTypeEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.views.UsuarioFormView;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.VaadinSession;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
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
 * Cadastro de Usuários (add with a Modelo, welcome e-mail; copy from a Modelo; export; re-send credentials) and the new user's first login with the
 * authenticator mode within its first 48 hours; the sessions row of a login, its end by "Encerrar
 * Sessão" and by the expiry of the HTTP session (jobs 6, 8, 10, sessions listener).
 */
class UsuarioCadastroLoginTest extends UsuarioTestBase {

	@Test
	@SuppressWarnings("unchecked")
	void oMasterSemeadoSeOfereceComoModeloDoPrimeiroUsuario() {
		loginMaster();
		UI.getCurrent().navigate("cadastro-usuario");
		// Adicionar opens a UsuarioFormView, and the Modelo combo is searched only inside that
		// form.
		_click(_get(Button.class, spec -> spec.withText("Adicionar")));
		ComboBox<HierarquiaDTO> cbModelo = _get(_get(UsuarioFormView.class), ComboBox.class, spec -> spec.withLabel("Modelo"));
		// The combo's items are HierarquiaDTO entries, and the seeded master login must be one of
		// them.
		assertTrue(cbModelo.getListDataView().getItems().anyMatch(h -> h.getLogin().equals("master@acme")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void adicionarUsuarioComModeloEPrimeiroLoginPeloAutenticador() throws Exception {
		// The modelo carries the two rules that the new user is expected to inherit.
		EstruturaUsuario modelo = novoUsuario("modelo", "SESSIONS_VIEW,EQUIPE_VIEW", UsuarioPerfilEnum.COMERCIAL);
		EstruturaUsuario admin = novoUsuario("admin", "CADASTRO_USUARIO_VIEW,CADASTRO_USUARIO_SAVE", UsuarioPerfilEnum.ADMINISTRATIVO);
		// Places the modelo beneath the admin in the hierarchy; the orElseThrow lookup in the
		// Modelo combo below fails if the admin is not offered this user.
		eus.salvarHierarquia(admin.getUsuario().getId(), Set.of(modelo.getId()), admin);
		login(admin.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("cadastro-usuario");

		_click(_get(Button.class, spec -> spec.withText("Adicionar")));
		UsuarioFormView form = _get(UsuarioFormView.class);
		// A nanoTime suffix keeps the login and e-mail unique across tests and reruns, so the
		// database lookups below find exactly one user.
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

		// The saved login carries an "@acme" suffix on top of what was typed, so typing "ana123"
		// is looked up as "ana123@acme".
		String login = nome + "@acme";
		Long usuarioId = jdbc.queryForObject("select id from usuario where login=?", Long.class, login);
		String rules = jdbc.queryForObject("select rules from estrutura_usuario where usuario_id=?", String.class, usuarioId);
		// Stored rules may start with a comma, which is stripped before splitting, and comparing
		// as sets ignores order: ",SESSIONS_VIEW,EQUIPE_VIEW" becomes {SESSIONS_VIEW,
		// EQUIPE_VIEW}.
		assertEquals(Set.of("SESSIONS_VIEW", "EQUIPE_VIEW"), Set.of(rules.replaceFirst("^,", "").split(",")), "rules copied from the Modelo");
		// Saving must have produced exactly one password row with senha1 filled in.
		assertEquals(1, jdbc.queryForObject("select count(*) from usuario_senhas where usuario_id=? and senha1 is not null",
				Integer.class, usuarioId));

		// The generated password is not returned by the form, so it is read back from the welcome
		// mail.
		String senha = senhaDoEmail(email, "Seu cadastro foi criado");
		// Drops the admin's session, so the following login runs as a separate browser would.
		novaSessao();
		login(login, senha, "");
		// The third argument is empty, so no authenticator code is given; success shows as no
		// LoginView being left.
		assertTrue(_find(LoginView.class).isEmpty(), "a new user logs in with the authenticator mode in its first 48 h");
		_get(DicaHomeView.class);
		// The new login must own exactly one active sessions row, tied to the current HTTP session
		// id.
		assertEquals(1, jdbc.queryForObject("select count(*) from sessions s join estrutura_usuario eu on s.estrutura_usuario_id=eu.id"
				+ " where eu.usuario_id=? and s.ativa=1 and s.session_id=?", Integer.class, usuarioId, sessionId()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void masterReenviaCredenciais() throws Exception {
		EstruturaUsuario eu = novoUsuario("reenvio", "", UsuarioPerfilEnum.COMERCIAL);
		String login = eu.getUsuario().getLogin();
		loginMaster();
		UI.getCurrent().navigate("cadastro-usuario");
		// Filtering by the unique login should leave a single grid row.
		_setValue(_get(TextField.class, spec -> spec.withLabel("Login")), login);
		_click(_get(Button.class, spec -> spec.withText("Pesquisar")));
		Grid<UsuarioDTO> grid = _get(Grid.class);
		assertEquals(1, GridKt._size(grid));
		assertEquals(login, GridKt._get(grid, 0).getLogin());
		// Reenviar Credenciais acts on the selected row.
		grid.select(GridKt._get(grid, 0));
		_click(_get(Button.class, spec -> spec.withText("Reenviar Credenciais")));
		// The credentials are sent only after the confirmation dialog is accepted.
		_click(_get(ConfirmationDialog.class).getConfirm());

		// The re-sent mail carries a password that the test proves by logging in with it.
		String senha = senhaDoEmail(eu.getUsuario().getEmail(), "Reenviando suas credenciais");
		novaSessao();
		login(login, senha, "");
		assertTrue(_find(LoginView.class).isEmpty(), "logs in with the re-sent password");
	}

	@Test
	@SuppressWarnings("unchecked")
	void copiarPermissoesEHierarquiaDoModelo() {
		EstruturaUsuario membro = novoUsuario("membro", "", UsuarioPerfilEnum.COMERCIAL);
		EstruturaUsuario modelo = novoUsuario("modelo", "SESSIONS_VIEW,EQUIPE_VIEW", UsuarioPerfilEnum.COMERCIAL);
		EstruturaUsuario alvo = novoUsuario("alvo", "", UsuarioPerfilEnum.COMERCIAL);
		EstruturaUsuario admin = novoUsuario("admin", "CADASTRO_USUARIO_VIEW,CADASTRO_USUARIO_SAVE", UsuarioPerfilEnum.ADMINISTRATIVO);
		// Gives the modelo a child (membro), so copying the hierarchy has something to carry over.
		eus.salvarHierarquia(modelo.getUsuario().getId(), Set.of(membro.getId()), admin);
		// Places the modelo beneath the admin.
		eus.salvarHierarquia(admin.getUsuario().getId(), Set.of(modelo.getId()), admin);
		login(admin.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("cadastro-usuario");
		Grid<UsuarioDTO> grid = _get(Grid.class);
		// Scans the grid from its last row backwards and stops as soon as a row is selected, which
		// selects only the alvo's row.
		for (int i = GridKt._size(grid) - 1; i >= 0 && grid.getSelectedItems().isEmpty(); i--) {
			if (alvo.getId().equals(GridKt._get(grid, i).getEstruturaUsuarioId())) {
				grid.select(GridKt._get(grid, i));
			}
		}
		_click(_get(Button.class, spec -> spec.withText("Copiar")));
		ComboBox<HierarquiaDTO> cbModelo = _get(ComboBox.class, spec -> spec.withLabel("Modelo"));
		_setValue(cbModelo, cbModelo.getListDataView().getItems()
				.filter(h -> h.getEstruturaUsuarioId().equals(modelo.getId())).findFirst().orElseThrow());
		// Both permissions and hierarchy are chosen, so both asserts below apply.
		_setValue(_get(MultiComboBox.class, spec -> spec.withLabel("O que copiar?")),
				Set.of(UsuarioCopyTypeEnum.PERMISSOES, UsuarioCopyTypeEnum.HIERARQUIA));
		_click(_get(Button.class, spec -> spec.withText("Confirmar")));

		// The rules string is compared exactly as stored on the modelo.
		assertEquals("SESSIONS_VIEW,EQUIPE_VIEW", jdbc.queryForObject("select rules from estrutura_usuario where id=?", String.class, alvo.getId()));
		// A user's row pointing to itself as child is excluded, so only the copied child membro
		// may remain.
		assertEquals(List.of(membro.getId()), jdbc.queryForList("select estrutura_usuario_filho_id from hierarquia where estrutura_usuario_id=?"
				+ " and estrutura_usuario_filho_id<>?", Long.class, alvo.getId(), alvo.getId()));
	}

	@Test
	void editarUsuarioMantemOTipoDePedidoPadrao() {
		EstruturaUsuario eu = novoUsuario("tipo", "", UsuarioPerfilEnum.COMERCIAL);
		// Sets a default order type that the DTO below never mentions.
		usuarioService.setTipoPedidoDefault(eu.getUsuario(), PedidoTipoEnum.POS_VENDA);
		UsuarioDTO dto = new UsuarioDTO();
		dto.setId(eu.getUsuario().getId());
		dto.setNome(eu.getUsuario().getNome());
		dto.setLogin(eu.getUsuario().getLogin());
		dto.setEmail(eu.getUsuario().getEmail());
		dto.setPerfil(UsuarioPerfilEnum.COMERCIAL);
		dto.setAtivo(true);
		// Saves the user again from a DTO without the order type; the stored POS_VENDA must
		// survive this.
		usuarioService.saveAndCreate(dto, master().getEstrutura());
		assertEquals("POS_VENDA", jdbc.queryForObject("select tipo_pedido_default from usuario where id=?", String.class, dto.getId()));
	}

	@Test
	void exportarUsuariosGeraPlanilha() throws Exception {
		EstruturaUsuario eu = novoUsuario("exporta", "", UsuarioPerfilEnum.COMERCIAL);
		// The admin has only the view rule, which is enough to reach the page and export.
		EstruturaUsuario admin = novoUsuario("admin", "CADASTRO_USUARIO_VIEW", UsuarioPerfilEnum.ADMINISTRATIVO);
		login(admin.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("cadastro-usuario");
		// Exportar produces an Anchor with the download link rather than the file itself.
		_click(_get(Button.class, spec -> spec.withText("Exportar")));
		Anchor link = _get(Anchor.class, spec -> spec.withText("Download Exportação"));
		// The file is fetched over HTTP from the running server, and the body is read as bytes.
		HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(link.getHref())).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode());
		boolean achou = false;
		try (Workbook xls = new XSSFWorkbook(new ByteArrayInputStream(r.body()))) {
			for (Row row : xls.getSheetAt(0)) {
				for (Cell c : row) {
					// Checks every cell; |= keeps the flag true once the login is found, and the
					// type test skips numeric cells, on which POI's getStringCellValue throws.
					achou |= c.getCellType() == CellType.STRING && eu.getUsuario().getLogin().equals(c.getStringCellValue());
				}
			}
		}
		assertTrue(achou, "the new user's login is in the exported sheet");
	}

	@Test
	void encerrarSessaoTerminaALinhaDaSessao() {
		EstruturaUsuario eu = novoUsuario("logout", "", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		String sessionId = sessionId();
		assertTrue(ativa(sessionId));
		// Finds the menu bar with a top-level item whose submenu offers "Encerrar Sessão", because
		// the page may contain other menu bars.
		MenuBar perfil = _find(MenuBar.class).stream()
				.filter(m -> m.getItems().stream().anyMatch(i -> i.getSubMenu().getItems().stream()
						.anyMatch(s -> "Encerrar Sessão".equals(s.getText()))))
				.findFirst().orElseThrow();
		_clickItemWithCaption(perfil, "Encerrar Sessão");
		// encerrada waits, because the row is ended asynchronously.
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
		// The mock session gets the same id as the Vaadin session, so the listeners act on this
		// login's sessions row.
		HttpSessionEvent event = new HttpSessionEvent(new MockHttpSession(null, sessionId));
		// Every registered listener is told, the way the container tells them when a session times
		// out.
		listeners.forEach(l -> l.sessionDestroyed(event));
		assertTrue(encerrada(sessionId), "sessions row still ativa");
	}

	private String sessionId() {
		// This is the HTTP session id under the current Vaadin session, the value stored in
		// sessions.session_id.
		return VaadinSession.getCurrent().getSession().getId();
	}

	private boolean ativa(String sessionId) {
		// True when at least one active row exists for the id.
		return jdbc.queryForObject("select count(*) from sessions where session_id=? and ativa=1", Integer.class, sessionId) > 0;
	}

	/** The row is ended asynchronously (asyncDefault): waits up to 10 s. */
	private boolean encerrada(String sessionId) {
		// Up to 50 checks 200 ms apart, leaving early as soon as the row is inactive.
		for (int i = 0; i < 50 && ativa(sessionId); i++) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of swallowing it.
				Thread.currentThread().interrupt();
			}
		}
		// Re-reads the row after the wait, so the result is false when the row is still active
		// after the last try.
		return !ativa(sessionId);
	}

	private String senhaDoEmail(String email, String assunto) throws Exception {
		// Polls up to 50 times with 200 ms pauses, about 10 s, because the mail is sent
		// asynchronously.
		for (int i = 0; i < 50; i++) {
			JSONArray mails = mailsTo(email);
			for (int j = 0; j < mails.length(); j++) {
				JSONObject m = mails.getJSONObject(j);
				// Captures the text between the bold tags after "Senha: ", which is the plain
				// password.
				Matcher senha = Pattern.compile("Senha: <B>([^<]+)</B>").matcher(m.optString("html"));
				// Both the subject prefix and the password pattern must match; other mails to the
				// same address are skipped.
				if (m.optString("subject").startsWith(assunto) && senha.find()) {
					// The credential mail must state the 48-hour window.
					assertTrue(m.optString("html").contains("48 horas"));
					return senha.group(1);
				}
			}
			Thread.sleep(200);
		}
		// assertNotNull(null) always fails, reporting the address whose mail never arrived.
		assertNotNull(null, "no welcome e-mail to " + email);
		// Unreachable; it is here only so the method compiles.
		return null;
	}
}
