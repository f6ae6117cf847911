/*
 * Tests the remaining usuario-area jobs. Each test logs in, drives a view or dialog through Karibu
 * and checks the effect in the database through jdbc. Rows that the tests add through forms or
 * inserts are mostly removed again in finally blocks, so reruns and other tests see the previous
 * data. The default-tip test also records the existing defaults first and restores them
 * afterwards. Two private helpers are shared: loginOperadoraNoDialogo saves a login and opens its
 * edit dialog, and novaDica fills and saves the tip form.
 */
package br.com.quabedex.app.features.usuario;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.dicasistema.DicaSistemaView;
import br.com.quabedex.app.features.dicasistema.DicaTreinoView;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.estrutura.views.EstruturaSenhasFormView;
import br.com.quabedex.app.features.estrutura.views.EstruturaSenhasView;
import br.com.quabedex.app.features.sessions.SessionsView;
import br.com.quabedex.app.features.sistemasexternos.repository.SistemasExternosRepository;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioAnexo;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioSenhaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.views.UsuarioAnexoView;
import br.com.quabedex.app.security.AccessDeniedView;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockAccessDeniedException;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.Location;
import com.vaadin.flow.router.NavigationTrigger;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs of the usuario area not covered elsewhere: unknown and denied routes (9), user attachments
 * (10), logins-operadora (17), the tips admin (24) and the training page of the tips.
 */
public class UsuarioJobsRestantesTest extends KaribuTest {

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private UsuarioService usuarioService;

	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;

	@Autowired
	private UsuarioSenhaService usuarioSenhaService;

	@Autowired
	private EstruturaSenhasService estruturaSenhasService;

	/**
	 * Supplies the external systems that match an estrutura type, from which the dialog helper
	 * takes its first entry.
	 */
	@Autowired
	private SistemasExternosRepository sistemasExternosRepository;

	/** Job 9: an unknown route is forwarded to the access-denied page, which tells the user why. */
	@Test
	void rotaDesconhecidaMostraAcessoNegado() {
		loginMaster();
		// UI.navigate hands routes the server does not know to the client-side router; the browser
		// then asks the server for the page, as this page load does.
		UI ui = UI.getCurrent();
		// The PAGE_LOAD trigger makes the router resolve "xyz" on the server, the way a browser
		// load of that address would.
		ui.getInternals().getRouter().navigate(ui, new Location("xyz"), NavigationTrigger.PAGE_LOAD);
		AccessDeniedView v = _get(AccessDeniedView.class);
		// The message is set as the Span's innerHTML property, so the test reads that property
		// instead of the text.
		assertTrue(_find(v, Span.class).stream().anyMatch(
				s -> String.valueOf(s.getElement().getProperty("innerHTML")).contains("Você não tem permissão")));
	}

	/**
	 * Job 9: a user without SESSIONS_VIEW cannot open sessions. The program's security denies it
	 * (in production Vaadin turns the denial into the not-found route above; Karibu, in development
	 * mode, raises it).
	 */
	@Test
	void rotaSemPermissaoNegada() {
		String nome = "semrole" + System.nanoTime();
		UsuarioDTO dto = new UsuarioDTO();
		dto.setNome(nome);
		dto.setLogin(nome);
		dto.setEmail(nome + "@teste.example");
		dto.setPerfil(UsuarioPerfilEnum.COMERCIAL);
		dto.setAtivo(true);
		// Empty rules, so this user lacks SESSIONS_VIEW.
		dto.setRules("");
		EstruturaUsuario master = estruturaUsuarioService.getFirstByUsuario(usuarioService.getByLogin(MASTER_LOGIN));
		dto = usuarioService.saveAndCreate(dto, master.getEstrutura());
		// Gives the user a known password, since saveAndCreate does not return one.
		usuarioSenhaService.atualizarSenha(usuarioService.getById(dto.getId()).get(), "Verde#2024x");
		login(dto.getLogin(), "Verde#2024x", "");
		// Under Karibu the denial surfaces as MockAccessDeniedException instead of a redirect.
		assertThrows(MockAccessDeniedException.class, () -> UI.getCurrent().navigate("sessions"));
		// The sessions view must not have been attached.
		assertTrue(_find(SessionsView.class).isEmpty());
	}

	/** Job 17: Adicionar on logins-operadora saves a login of the estrutura's system and lists it. */
	@Test
	void loginsOperadoraAdicionaELista() {
		String nome = "OPER" + System.nanoTime();
		loginMaster();
		UI.getCurrent().navigate(EstruturaSenhasView.class);
		@SuppressWarnings("unchecked")
		GridCrud<Object> crud = _get(GridCrud.class);
		// The add button opens the form in a dialog.
		_click(crud.getAddButton());
		List<Dialog> dialogs = _find(Dialog.class);
		// The last dialog found is taken as the form just opened.
		Dialog form = dialogs.get(dialogs.size() - 1);
		_setValue(_get(form, TextField.class, s -> s.withLabel("Nome")), nome);
		// The login is typed with a space; the assert expects "vend01", so the space is dropped on
		// save.
		_setValue(_get(form, TextField.class, s -> s.withLabel("Login")), "vend 01");
		@SuppressWarnings("unchecked")
		ComboBox<Object> cb = _get(form, ComboBox.class);
		// Takes the first external system offered, the one the assert expects by name.
		_setValue(cb, cb.getListDataView().getItem(0));
		// Every checkbox of the form is ticked, and the assert expects senha_correta stored as 1.
		_find(form, Checkbox.class).forEach(c -> _setValue(c, true));
		try {
			_click(_get(form, Button.class, s -> s.withText("Salvar")));
			// Adding 0 makes the stored flag a number, so concat renders it as "1" or "0".
			assertEquals("vend01|MVP|1", jdbc.queryForObject("select concat(es.login, '|', se.sistema_externo, '|', es.senha_correta + 0)"
					+ " from estrutura_senhas es join sistemas_externos se on se.id = es.sistemas_externos_id where es.nome = ?",
					String.class, nome));
			// Filtering by the unique name must leave the new row as the grid's only row.
			TextField filtro = _get(TextField.class, s -> s.withPlaceholder("Filtrar por nome"));
			_setValue(filtro, nome);
			assertEquals(1, GridKt._size(crud.getGrid()));
		} finally {
			// Deletes by the unique name, so the row goes even when an assert fails.
			jdbc.update("delete from estrutura_senhas where nome = ?", nome);
		}
	}

	/** Saves an active login of the master's estrutura with this password and opens it in the EstruturaSenhasFormView dialog. */
	private EstruturaSenhas loginOperadoraNoDialogo(String senha) {
		loginMaster();
		Estrutura acme = estruturaUsuarioService.getFirstByUsuario(usuarioService.getByLogin(MASTER_LOGIN)).getEstrutura();
		EstruturaSenhas es = new EstruturaSenhas();
		es.setEstrutura(acme);
		es.setNome("OPER" + System.nanoTime());
		es.setLogin("vend01");
		es.setSenha(senha);
		es.setAtivo(true);
		es.setSenhaCorreta(true);
		// Picks the first external system of the estrutura's type, as the add form does.
		es.setSistemasExternos(sistemasExternosRepository.findByEstruturaTipo(acme.getEstruturaTipo()).get(0));
		es = estruturaSenhasService.save(es);
		// create() opens the dialog for the saved entity; the callers then find it with _get.
		new EstruturaSenhasFormView(acme, es, sistemasExternosRepository, estruturaSenhasService).create();
		return es;
	}

	/** Job 17: a login saved again from the EstruturaSenhasFormView dialog keeps its stored password. */
	@Test
	void loginOperadoraSalvoNoDialogoGuardaASenha() {
		EstruturaSenhas es = loginOperadoraNoDialogo("segredo");
		try {
			// Saves without touching the password field.
			_click(_get(_get(EstruturaSenhasFormView.class), Button.class, s -> s.withText("Salvar")));
			// The stored password must still be the one the helper saved.
			assertEquals("segredo", jdbc.queryForObject("select senha from estrutura_senhas where id = ?", String.class, es.getId()));
		} finally {
			jdbc.update("delete from estrutura_senhas where id = ?", es.getId());
		}
	}

	/** Job 17: the EstruturaSenhasFormView dialog shows whether the password is correct and saves the choice. */
	@Test
	@SuppressWarnings("unchecked")
	void loginOperadoraDialogoMarcaSenhaIncorreta() {
		// Starts without a password, so only the "Senha correta" choice is changed.
		EstruturaSenhas es = loginOperadoraNoDialogo(null);
		try {
			EstruturaSenhasFormView dialogo = _get(EstruturaSenhasFormView.class);
			_setValue(_get(dialogo, RadioButtonGroup.class, s -> s.withLabel("Senha correta")), "Não");
			_click(_get(dialogo, Button.class, s -> s.withText("Salvar")));
			// "Não" must be stored as 0.
			assertEquals(0, jdbc.queryForObject("select senha_correta + 0 from estrutura_senhas where id = ?", Integer.class, es.getId()));
		} finally {
			jdbc.update("delete from estrutura_senhas where id = ?", es.getId());
		}
	}

	/** Job 24: a new default tip of a type, saved through the form, unsets the previous default of that type. */
	@Test
	void dicaPadraoNovaDesmarcaAnterior() {
		String tipo = EstruturaTipoEnum.SOLAR.name();
		// Records the existing default tips of SOLAR, which novaDica will unset, so the finally
		// block can restore them.
		List<Long> padroes = jdbc.queryForList("select id from dica_sistema where padrao = 1 and find_in_set(?, lista_tipo_estrutura)",
				Long.class, tipo);
		String titulo = "DICA" + System.nanoTime();
		loginMaster();
		UI.getCurrent().navigate(DicaSistemaView.class);
		try {
			novaDica(titulo + "A");
			// Saving B as default must unset A, leaving B as the only default of the type.
			novaDica(titulo + "B");
			assertEquals(List.of(titulo + "B"), jdbc.queryForList("select titulo from dica_sistema where padrao = 1 and find_in_set(?, lista_tipo_estrutura)",
					String.class, tipo));
			// Both tips exist with exactly "SOLAR" as their type list, so A was kept and only lost
			// its default flag.
			assertEquals(2, jdbc.queryForObject("select count(*) from dica_sistema where titulo like ? and lista_tipo_estrutura = ?",
					Integer.class, titulo + "%", tipo));
		} finally {
			jdbc.update("delete from dica_sistema where titulo like ?", titulo + "%");
			// Puts the default flag back on the tips recorded before the test.
			padroes.forEach(id -> jdbc.update("update dica_sistema set padrao = 1 where id = ?", id));
		}
	}

	/** The training page shows one card per module of the estrutura type's tips and pages through a module's tips. */
	@Test
	void treinamentoMostraUmCardPorModulo() {
		String modulo = "trn" + System.nanoTime();
		String tipo = estruturaUsuarioService.getFirstByUsuario(usuarioService.getByLogin(MASTER_LOGIN)).getEstrutura()
				.getEstruturaTipo().getNome();
		// Inserts three tips of the master's estrutura type: two in module "-A" and one in "-B".
		// The title is set to the bare unique prefix, so one delete by title removes all three.
		for (String[] d : new String[][] { { "A", "<p>um</p>" }, { "A", "<p>dois</p>" }, { "B", "<p>tres</p>" } }) {
			jdbc.update("insert into dica_sistema (titulo, texto, modulo, padrao, url_youtube, lista_tipo_estrutura)"
					+ " values (?, ?, ?, 0, 'https://www.youtube.com/embed/x', ?)",
					modulo, d[1], modulo + "-" + d[0], tipo);
		}
		try {
			loginMaster();
			UI.getCurrent().navigate(DicaTreinoView.class);
			List<Card> cards = _find(Card.class);
			// Card headers show the module name in upper case.
			List<String> modulos = cards.stream().map(c -> _get(c.getHeaderBox(), H4.class).getText()).toList();
			assertEquals(List.of(modulo.toUpperCase() + "-A", modulo.toUpperCase() + "-B"),
					modulos.stream().filter(h -> h.startsWith(modulo.toUpperCase())).toList());
			Card a = cards.get(modulos.indexOf(modulo.toUpperCase() + "-A"));
			// Module A has two tips, so its counter starts at "1 de 2".
			assertEquals("1 de 2", _get(a, TextField.class).getValue());
			// The next-video button has no text, so it is found by its tooltip.
			_click(_get(a, Button.class, s -> s.withPredicate(b -> "Próximo vídeo".equals(b.getTooltip().getText()))));
			assertEquals("2 de 2", _get(a, TextField.class).getValue());
		} finally {
			jdbc.update("delete from dica_sistema where titulo = ?", modulo);
		}
	}

	/** Job 10 (Anexos): a file uploaded for a selected user is stored, listed, and deleted again. */
	@Test
	@SuppressWarnings("unchecked")
	void anexoDoUsuarioGravaListaEExclui() {
		String arquivo = "holerite" + System.nanoTime() + ".txt";
		loginMaster();
		UI.getCurrent().navigate("cadastro-usuario");
		// Searching by the master's login leaves the master as the first grid row.
		_setValue(_get(TextField.class, s -> s.withLabel("Login")), MASTER_LOGIN);
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		Grid<UsuarioDTO> grid = _get(Grid.class);
		grid.select(GridKt._get(grid, 0));
		_click(_get(Button.class, s -> s.withText("Anexos")));
		UsuarioAnexoView dialog = _get(UsuarioAnexoView.class);
		// Uploads an in-memory text file under the unique name.
		UploadKt._upload(_get(dialog, Upload.class), arquivo, "text/plain", "conteudo".getBytes());
		_click(_get(dialog, Button.class, s -> s.withText("Gravar")));
		Grid<UsuarioAnexo> anexos = _get(dialog, Grid.class);
		// Looks for the new attachment among the listed rows by its unique file name.
		UsuarioAnexo anexo = GridKt._findAll(anexos).stream().filter(a -> a.getNomeArquivo().equals(arquivo)).findFirst().orElseThrow();
		assertEquals(1, jdbc.queryForObject("select count(*) from usuario_anexo a join usuario u on u.id = a.usuario_id"
				+ " where u.login = ? and a.nome_arquivo = ?", Integer.class, MASTER_LOGIN, arquivo));
		// The delete button of a row is built by the first column's ComponentRenderer for that
		// attachment, because rendered cell components are not reachable through the grid.
		Button excluir = (Button) ((ComponentRenderer<?, UsuarioAnexo>) anexos.getColumns().get(0).getRenderer())
				.createComponent(anexo);
		excluir.click();
		// The deletion happens only after the confirmation dialog is accepted.
		_click(_get(ConfirmationDialog.class).getConfirm());
		// No row with the file name may remain.
		assertEquals(0, jdbc.queryForObject("select count(*) from usuario_anexo where nome_arquivo = ?", Integer.class, arquivo));
	}

	private void novaDica(String titulo) {
		// Opens the tip form, fills the title, marks it as default with SOLAR as the only type,
		// and saves.
		_click(_get(Button.class, s -> s.withText("Adicionar")));
		List<Dialog> dialogs = _find(Dialog.class);
		// The last dialog found is taken as the newest form.
		Dialog form = dialogs.get(dialogs.size() - 1);
		_setValue(_get(form, TextField.class, s -> s.withLabel("Título")), titulo);
		_setValue(_get(form, Checkbox.class, s -> s.withLabel("Padrão")), true);
		@SuppressWarnings("unchecked")
		MultiSelectComboBox<EstruturaTipoEnum> tipos = _get(form, MultiSelectComboBox.class);
		_setValue(tipos, Set.of(EstruturaTipoEnum.SOLAR));
		_click(_get(form, Button.class, s -> s.withText("Salvar")));
	}
}
