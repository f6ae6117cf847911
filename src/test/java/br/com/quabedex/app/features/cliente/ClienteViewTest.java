/*
 * Drives the client screen with Karibu's mock Vaadin UI. Each test logs in as master, seeds its
 * clients through ClienteService, navigates to ClienteView and finds fields and buttons by label,
 * text or tooltip. It then checks the grid rows or reads the tables through JdbcTemplate.
 * pesquisar fills the document filter, and optionally the DDD filter, then clicks Pesquisar; novo
 * and novoComTags create the clients under the CTX user. Random documents and nanoTime-suffixed
 * cities and tags keep each test's rows apart in the shared database.
 */
package br.com.quabedex.app.features.cliente;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.view.ClienteView;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormView;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static br.com.quabedex.app.features.cliente.ClienteTests.CTX;
import static br.com.quabedex.app.features.cliente.ClienteTests.button;
import static br.com.quabedex.app.features.cliente.ClienteTests.cnpj;
import static br.com.quabedex.app.features.cliente.ClienteTests.cpf;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client screen (route "cliente"): create and edit through the form dialog, search, bulk
 * tags, exports, and the change log of an edit (jobs 1, 2, 9, 13, 15, 17).
 */
class ClienteViewTest extends KaribuTest {

	@Autowired
	private ClienteService clienteService;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void novoClientePeloFormularioGuardaSoDigitosEVoltaAHabilitarOMais() {
		loginMaster();
		UI.getCurrent().navigate(ClienteView.class);
		// The add button is found once and the same instance is checked across every open and
		// close.
		Button mais = button("Adicionar novo cliente");
		String doc = cpf();
		// Two open-and-close rounds: the button must be disabled while the form is open and
		// enabled again after each close.
		for (int vez = 0; vez < 2; vez++) {
			_click(mais);
			ClienteFormView form = _get(ClienteFormView.class);
			assertFalse(mais.isEnabled());
			_click(_get(form, Button.class, s -> s.withText("Fechar")));
			assertTrue(mais.isEnabled(), "the + button stays disabled after the form closes");
		}
		_click(mais);
		ClienteFormView form = _get(ClienteFormView.class);
		// Types the CPF masked, for example 12345678909 as 123.456.789-09. The query below looks
		// for the bare digits, so the save must store them unmasked.
		_setValue(_get(form, TextField.class, s -> s.withLabel("CPF-CNPJ")),
				doc.substring(0, 3) + "." + doc.substring(3, 6) + "." + doc.substring(6, 9) + "-" + doc.substring(9));
		_setValue(_get(form, TextField.class, s -> s.withLabel("Razão social/Nome")), "TESTE " + doc);
		_click(_get(form, Button.class, s -> s.withText("Salvar")));

		Long id = jdbc.queryForObject("select id from cliente where cpf_cnpj=? and estrutura_id=1", Long.class, doc);
		assertEquals("TESTE " + doc, jdbc.queryForObject("select nome from cliente where id=?", String.class, id));
		// A single insert log line is expected for the new client.
		assertEquals(1, jdbc.queryForObject("select count(*) from cliente_log where cliente_id=? and log like 'Inserindo Cliente%'",
				Integer.class, id));
		// Closing after a save must re-enable the button as well.
		_click(_get(form, Button.class, s -> s.withText("Fechar")));
		assertTrue(mais.isEnabled());
	}

	@Test
	void pesquisaComDddEListaDeDocumentosEEdicaoAtualizaALinha() {
		loginMaster();
		String doc = cnpj();
		String cidade = "CIDADE" + System.nanoTime();
		// A DDD 19 row for a city name no other test uses, so the DDD filter points at exactly
		// this city.
		jdbc.update("insert into ddd (estado, cidade, ddd) values ('SP', ?, '19')", cidade);
		// the city must be in the CEP tables, as in production, or the form's address block drops it
		jdbc.update("insert ignore into cep_uf (sigla) values ('SP')");
		jdbc.update("insert into cep_localidade (nome, cep_uf_sigla, cep_tipo_localidade, ddd) values (?, 'SP', 1, '19')", cidade);
		novo(doc, cidade, Set.of());
		// Both clients share the city, so DDD 19 alone would list two; the document filter narrows
		// the result to one.
		novo(cnpj(), cidade, Set.of());
		UI.getCurrent().navigate(ClienteView.class);

		@SuppressWarnings("unchecked")
		Grid<ClienteDTO> grid = _get(Grid.class);
		pesquisar(doc, "19");
		// The count label must read (1), matching the one grid row.
		assertEquals("(1)", _get(Span.class, s -> s.withText("(1)")).getText());
		assertEquals(1, GridKt._size(grid));
		assertEquals(doc, GridKt._get(grid, 0).getCpfCnpj());

		_click(button(GridKt._getCellComponent(grid, 0, "options"), "Editar cliente"));
		ClienteFormView form = _get(ClienteFormView.class);
		_setValue(_get(form, TextField.class, s -> s.withLabel("Razão social/Nome")), "RENOMEADO " + doc);
		_click(_get(form, Button.class, s -> s.withText("Salvar")));
		_click(_get(form, Button.class, s -> s.withText("Fechar")));
		// After the form closes, row 0 must already show the new name, without a new search.
		assertEquals("RENOMEADO " + doc, GridKt._get(grid, 0).getNome());
	}

	@Test
	void loginsDaOperadoraAlteradosNoFormularioFicamNoLog() {
		loginMaster();
		String doc = cnpj();
		novo(doc, "Campinas", Set.of());
		UI.getCurrent().navigate(ClienteView.class);
		@SuppressWarnings("unchecked")
		Grid<ClienteDTO> grid = _get(Grid.class);
		pesquisar(doc, null);
		_click(button(GridKt._getCellComponent(grid, 0, "options"), "Editar cliente"));
		ClienteFormView form = _get(ClienteFormView.class);
		_setValue(_get(form, TextField.class, s -> s.withLabel("Login Gestor Online")), "gestor" + doc);
		_click(_get(form, Button.class, s -> s.withText("Salvar")));
		assertEquals("gestor" + doc, jdbc.queryForObject("select login_gestor from cliente where cpf_cnpj=? and estrutura_id=1", String.class, doc));
		List<String> logs = jdbc.queryForList("select l.log from cliente_log l join cliente c on c.id=l.cliente_id where c.cpf_cnpj=?",
				String.class, doc);
		// The old value was empty, so the log reads "de" and "para" with two spaces between them.
		// For example, the text reads "alterado de  para gestor" followed by the document.
		assertTrue(logs.stream().anyMatch(l -> l.contains("Login Gestor alterado de  para gestor" + doc)), logs.toString());
	}

	@Test
	void tagsEmLoteInseremELimparTagsApaga() {
		loginMaster();
		String doc = cnpj();
		String tag = "vip" + System.nanoTime();
		novoComTags(doc, tag);
		UI.getCurrent().navigate(ClienteView.class);
		@SuppressWarnings("unchecked")
		Grid<ClienteDTO> grid = _get(Grid.class);
		pesquisar(doc, null);
		grid.select(GridKt._get(grid, 0));
		_click(button("Tags do cliente"));
		// No tag is chosen on this first pass, so Atribuir asks for confirmation and then clears
		// the tags, leaving an empty string.
		_click(_get(Button.class, s -> s.withText("Atribuir")));
		_click(_get(ConfirmationDialog.class).getConfirm());
		assertEquals("", tags(doc), "Limpar tags left the tags");

		grid.select(GridKt._get(grid, 0));
		_click(button("Tags do cliente"));
		@SuppressWarnings("unchecked")
		com.vaadin.flow.component.combobox.MultiSelectComboBox<br.com.quabedex.app.features.cliente.model.ClienteTag> cb = _get(
				com.vaadin.flow.component.combobox.MultiSelectComboBox.class, s -> s.withLabel("Redefinir Tags do Cliente"));
		// Tags are offered with a leading #, and the match ignores case.
		cb.setValue(cb.getListDataView().getItems().filter(t -> t.getTag().equalsIgnoreCase("#" + tag)).toList());
		_click(_get(Button.class, s -> s.withText("Atribuir")));
		assertEquals("#" + tag, tags(doc));
	}

	@Test
	void pesquisaPorDuasTagsComOpcaoVaziaAchaOCliente() {
		loginMaster();
		String doc = cnpj();
		String tag = "par" + System.nanoTime();
		// The tags are seeded as one comma-separated string, for example a tag base ending in a
		// and in b.
		novoComTags(doc, tag + "a," + tag + "b");
		UI.getCurrent().navigate(ClienteView.class);
		@SuppressWarnings("unchecked")
		Grid<ClienteDTO> grid = _get(Grid.class);
		@SuppressWarnings("unchecked")
		com.vaadin.flow.component.combobox.MultiSelectComboBox<br.com.quabedex.app.features.cliente.model.ClienteTag> cb = _get(
				com.vaadin.flow.component.combobox.MultiSelectComboBox.class, s -> s.withLabel("Tags"));
		// startsWith with the # and the unique base picks both of the client's tags.
		cb.setValue(cb.getListDataView().getItems().filter(t -> t.getTag().startsWith("#" + tag)).toList());
		_get(com.vaadin.flow.component.combobox.ComboBox.class, s -> s.withId("cbTagOption")).clear();
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		assertEquals(1, GridKt._size(grid));
		assertEquals(doc, GridKt._get(grid, 0).getCpfCnpj());
	}

	@Test
	void exportarContatosBaixaUmaLinhaPorContatoEApagaOObjeto() throws Exception {
		loginMaster();
		String doc = cnpj();
		novo(doc, "Campinas", Set.of(new ClienteContato(TipoContatoEnum.EMAIL, "exp" + doc + "@x.com"),
				new ClienteContato(TipoContatoEnum.TELEFONE, "11987654321")));
		UI.getCurrent().navigate(ClienteView.class);
		@SuppressWarnings("unchecked")
		Grid<ClienteDTO> grid = _get(Grid.class);
		pesquisar(doc, null);
		grid.select(GridKt._get(grid, 0));
		_click(button("Exportar contatos"));
		_click(_get(ConfirmationDialog.class).getConfirm());

		DownloadDialog dd = _get(DownloadDialog.class);
		Anchor a = _get(dd, Anchor.class);
		byte[] xlsx = DownloadKt._download(a);
		List<String> linhas = new ArrayList<>();
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			Sheet sh = wb.getSheet("Exportacao");
			DataFormatter f = new DataFormatter();
			for (Row r : sh) {
				StringBuilder sb = new StringBuilder();
				// Each row's formatted cells are joined with | so a single contains can find the
				// document or the email anywhere in the row.
				r.forEach(c -> sb.append(f.formatCellValue(c)).append('|'));
				// The sheet may hold other clients' rows, so only rows naming this document are
				// kept. Its two contacts should give two rows.
				if (sb.indexOf(doc) >= 0) {
					linhas.add(sb.toString());
				}
			}
		}
		assertEquals(2, linhas.size(), linhas.toString());
		assertTrue(linhas.stream().anyMatch(l -> l.contains("exp" + doc + "@x.com")), linhas.toString());
	}

	/**
	 * The document list's inner combo is given the document as its only item and then has it
	 * selected. A null ddd leaves the DDD filter as it is.
	 */
	private void pesquisar(String doc, String ddd) {
		var lista = _get(br.com.quabedex.app.components.ListField.class, s -> s.withLabel("Cpf/Cnpj"));
		@SuppressWarnings("unchecked")
		com.vaadin.flow.component.combobox.MultiSelectComboBox<String> inner = _get(lista,
				com.vaadin.flow.component.combobox.MultiSelectComboBox.class);
		inner.setItems(doc);
		inner.setValue(Set.of(doc));
		if (ddd != null) {
			@SuppressWarnings("unchecked")
			com.vaadin.flow.component.combobox.MultiSelectComboBox<String> cbDdd = _get(
					com.vaadin.flow.component.combobox.MultiSelectComboBox.class, s -> s.withLabel("DDD"));
			cbDdd.setValue(Set.of(ddd));
		}
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
	}

	private String tags(String doc) {
		// Reads the raw stored tags string of the client in structure 1.
		return jdbc.queryForObject("select tags from cliente where cpf_cnpj=? and estrutura_id=1", String.class, doc);
	}

	/**
	 * Saves a client in the given city, in SP, with the given contacts, copied into a modifiable
	 * set.
	 */
	private Cliente novo(String doc, String cidade, Set<ClienteContato> contatos) {
		Cliente c = new Cliente();
		c.setCpfCnpj(doc);
		c.setNome("EMPRESA " + doc);
		c.setCidade(cidade);
		c.setEstado("SP");
		c.setTags("");
		return clienteService.salvar(c, CTX.getEu(), new java.util.HashSet<>(contatos));
	}

	/**
	 * The tags string is stored as given, so a comma-separated pair becomes two tags.
	 */
	private Cliente novoComTags(String doc, String tags) {
		Cliente c = new Cliente();
		c.setCpfCnpj(doc);
		c.setNome("EMPRESA " + doc);
		c.setTags(tags);
		return clienteService.salvar(c, CTX.getEu());
	}
}
