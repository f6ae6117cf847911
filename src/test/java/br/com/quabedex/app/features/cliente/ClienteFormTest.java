/*
 * Runs the client screens headlessly with Karibu, logged in as master: tests create a client under
 * a fresh CNPJ from ClienteTests, open a dialog from its row's options cell, act through labelled
 * fields and buttons, and then check the result both in the UI and straight in the database
 * through JdbcTemplate. Helper novo saves a minimal client through ClienteService, and pesquisar
 * filters the list by that single document so the grid's first row is the client under test. Work
 * that finishes after a click is waited for with await rather than assumed done.
 */
package br.com.quabedex.app.features.cliente;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.TelefoneField;
import br.com.quabedex.app.features.cep.model.CepLocalidade;
import br.com.quabedex.app.features.cep.model.CepUf;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteVencimentoService;
import br.com.quabedex.app.features.cliente.view.ClienteAnexoView;
import br.com.quabedex.app.features.cliente.view.ClienteContatoView;
import br.com.quabedex.app.features.cliente.view.ClienteView;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormView;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.StringUtil;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.time.LocalDate;
import java.sql.Statement;

import javax.sql.DataSource;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static br.com.quabedex.app.features.cliente.ClienteTests.CTX;
import static br.com.quabedex.app.features.cliente.ClienteTests.await;
import static br.com.quabedex.app.features.cliente.ClienteTests.button;
import static br.com.quabedex.app.features.cliente.ClienteTests.cnpj;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client form and the row dialogs: the CNPJ lookup in the company base that saves the new
 * client by itself, CEP autofill through ViaCEP, the contacts editor with its WhatsApp check, and
 * attachments in storage, and due-day entries with their validation and lookup by day (jobs 2-5,
 * 10, 18).
 */
class ClienteFormTest extends KaribuTest {

	@Autowired
	private ClienteService clienteService;
	@Autowired
	private JdbcTemplate jdbc;
	/**
	 * Opens the separate connection that holds the table lock in the CNPJ test; a MySQL table lock
	 * belongs to that connection alone.
	 */
	@Autowired
	private DataSource dataSource;
	@Autowired
	private ClienteVencimentoService vencimentoService;

	@Test
	void cnpjNovoBuscaNaReceitaESalvaOClienteSozinho() throws Exception {
		loginMaster();
		UI.getCurrent().navigate(ClienteView.class);
		_click(button("Adicionar novo cliente"));
		ClienteFormView form = _get(ClienteFormView.class);
		String doc = cnpj();
		// The lookup takes a while, as ReceitaWS does: the company base stays locked until the
		// request that typed the CNPJ is over, so the answer reaches the form from the worker.
		try (Connection trava = dataSource.getConnection(); Statement st = trava.createStatement()) {
			// While this connection holds the WRITE lock, any other session reading or writing
			// mailing blocks until it unlocks.
			st.execute("LOCK TABLES mailing WRITE");
			// The CNPJ is typed with its mask, digits grouped 2.3.3/4-2, so for example
			// 11222333000181 becomes 11.222.333/0001-81.
			_setValue(_get(form, TextField.class, s -> s.withLabel("CPF-CNPJ")),
					doc.substring(0, 2) + "." + doc.substring(2, 5) + "." + doc.substring(5, 8) + "/" + doc.substring(8, 12) + "-" + doc.substring(12));
			// The unlock runs on another thread 600 ms later, after _setValue has returned, so the
			// lookup can only complete once the request that typed the CNPJ is over.
			Thread libera = new Thread(() -> {
				try {
					Thread.sleep(600);
					st.execute("UNLOCK TABLES");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			libera.start();
			// Waits for the form to hold a client with an id, which requires the lookup to finish
			// and the client to be saved with no click on save.
			await(() -> form.getCliente() != null && form.getCliente().getId() != null);
			// Joined before the try block closes the statement and connection, so the unlock never
			// runs on a closed statement.
			libera.join();
		}
		// The saved name must start with EMPRESA and equal the form field, and the log must hold
		// exactly one insert entry, so the automatic save ran once.
		Map<String, Object> row = jdbc.queryForMap("select nome, cidade from cliente where cpf_cnpj=? and estrutura_id=1", doc);
		assertTrue(String.valueOf(row.get("nome")).startsWith("EMPRESA"), row.toString());
		assertEquals(row.get("nome"), _get(form, TextField.class, s -> s.withLabel("Razão social/Nome")).getValue());
		assertEquals(1, jdbc.queryForObject("select count(*) from cliente_log where cliente_id=? and log like 'Inserindo Cliente%'",
				Integer.class, form.getCliente().getId()));
	}

	@Test
	void cepPreencheOEnderecoPeloViaCepECepDesconhecidoNaoMexe() {
		loginMaster();
		UI.getCurrent().navigate(ClienteView.class);
		_click(button("Adicionar novo cliente"));
		ClienteFormView form = _get(ClienteFormView.class);
		TextField cep = _get(form, TextField.class, s -> s.withLabel("Cep"));
		// A known CEP fills street, district and city; the unknown one that follows must leave the
		// previously filled address untouched rather than clear it.
		_setValue(cep, "01001000");
		assertEquals("Praça da Sé", _get(form, TextField.class, s -> s.withLabel("Logradouro")).getValue());
		assertEquals("Sé", _get(form, TextField.class, s -> s.withLabel("Bairro")).getValue());
		assertEquals("São Paulo", ((CepLocalidade) _get(form, ComboBox.class, s -> s.withLabel("Cidade")).getValue()).getNome());
		_setValue(cep, "99999999");
		assertEquals("Praça da Sé", _get(form, TextField.class, s -> s.withLabel("Logradouro")).getValue());
	}

	@Test
	@SuppressWarnings("unchecked")
	void ufEscolhidaAMaoCarregaAsCidades() {
		loginMaster();
		UI.getCurrent().navigate(ClienteView.class);
		_click(button("Adicionar novo cliente"));
		ClienteFormView form = _get(ClienteFormView.class);
		ComboBox<CepUf> uf = _get(form, ComboBox.class, s -> s.withLabel("UF"));
		// SP is taken from the combo's own items so the value set is one of the objects it lists;
		// choosing the UF by hand must then load the city combo's items.
		_setValue(uf, uf.getListDataView().getItems().filter(u -> u.getSigla().equals("SP")).findFirst().get());
		ComboBox<CepLocalidade> cidade = _get(form, ComboBox.class, s -> s.withLabel("Cidade"));
		assertTrue(cidade.getListDataView().getItems().anyMatch(c -> c.getNome().equals("São Paulo")));
	}

	@Test
	void contatosValidosAcrescentaTelefoneEEmailComChecagemDeWhatsapp() {
		loginMaster();
		String doc = cnpj();
		novo(doc);
		UI.getCurrent().navigate(ClienteView.class);
		Grid<ClienteDTO> grid = pesquisar(doc);
		ClienteContatoView v = abrirContatos(grid);
		contato(v, TipoContatoEnum.TELEFONE, "11987654321");
		contato(v, TipoContatoEnum.EMAIL, " A@X.COM");
		_click(_get(v, Button.class, s -> s.withText("Salvar")));
		assertFalse(v.isOpened());
		Long id = GridKt._get(grid, 0).getId();
		Map<String, String> contatos = new java.util.HashMap<>();
		// Collects value to verification state, so the map comparison fails on any extra, missing
		// or differently normalised contact.
		jdbc.query("select valor, verificado from cliente_contato where cliente_id=?", rs -> {
			contatos.put(rs.getString(1), rs.getString(2));
		}, id);
		assertEquals(Map.of("11987654321", "NAO_VERIFICADO", "a@x.com", "NAO_VERIFICADO"), contatos);

		// The test keeps using v after reopening, so the same dialog instance is expected to be
		// shown again with the saved contacts.
		_click(button(GridKt._getCellComponent(grid, 0, "options"), "Contatos Válidos do cliente"));
		await(() -> !_find(v, Button.class).stream().filter(b -> b.getTooltip() != null
				&& "Adicionar contato".equals(b.getTooltip().getText())).toList().isEmpty());
		List<String> telefones = _find(v, TelefoneField.class).stream().map(TelefoneField::getValue).toList();
		// Phone fields may show the number with formatting, so only digits are compared, via
		// numbersOnly.
		assertTrue(telefones.stream().anyMatch(t -> "11987654321".equals(StringUtil.numbersOnly(t))), telefones.toString());
		assertTrue(_find(v, TextField.class, s -> s.withLabel("E-mail")).stream().anyMatch(t -> "a@x.com".equals(t.getValue())));
	}

	/**
	 * After the click the test waits until an "Adicionar contato" tooltip button exists, and
	 * treats that as the dialog being ready.
	 */
	private ClienteContatoView abrirContatos(Grid<ClienteDTO> grid) {
		_click(button(GridKt._getCellComponent(grid, 0, "options"), "Contatos Válidos do cliente"));
		ClienteContatoView v = _get(ClienteContatoView.class);
		await(() -> !_find(v, Button.class).stream().filter(b -> b.getTooltip() != null
				&& "Adicionar contato".equals(b.getTooltip().getText())).toList().isEmpty());
		return v;
	}

	@Test
	void contatoNovoAindaSemTipoNaoQuebraOFiltroDeValidacao() {
		loginMaster();
		String doc = cnpj();
		Cliente c = novo(doc);
		// Saves an e-mail contact through the service so the dialog opens with an existing row
		// next to the new empty one.
		clienteService.salvar(c, CTX.getEu(), new HashSet<>(Set.of(
				new br.com.quabedex.app.features.cliente.model.ClienteContato(TipoContatoEnum.EMAIL, "b@x.com"))));
		UI.getCurrent().navigate(ClienteView.class);
		Grid<ClienteDTO> grid = pesquisar(doc);
		ClienteContatoView v = abrirContatos(grid);
		// The new row has no type yet; switching the validation filter to NAO_VERIFICADO must not
		// fail on it and must still show the saved e-mail.
		_click(button(v, "Adicionar contato"));
		_get(v, ComboBox.class, s -> s.withLabel("Filtro Validação"))
				.setValue(br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum.NAO_VERIFICADO);
		assertTrue(_find(v, TextField.class, s -> s.withLabel("E-mail")).stream().anyMatch(t -> "b@x.com".equals(t.getValue())));
	}

	@Test
	void anexoEnviadoFicaNoStorageEExcluidoSomeDeLa() {
		loginMaster();
		String doc = cnpj();
		novo(doc);
		UI.getCurrent().navigate(ClienteView.class);
		Grid<ClienteDTO> grid = pesquisar(doc);
		Long id = GridKt._get(grid, 0).getId();
		_click(button(GridKt._getCellComponent(grid, 0, "options"), "Anexos do cliente"));
		ClienteAnexoView v = _get(ClienteAnexoView.class);
		UploadKt._upload(_get(v, Upload.class), "contrato.pdf", "application/pdf", "%PDF-1.4 teste".getBytes(StandardCharsets.UTF_8));
		_click(_get(v, Button.class, s -> s.withText("Gravar")));
		// The storage key checked below is the stored hash plus the .pdf extension.
		String hash = jdbc.queryForObject("select hash_arquivo from cliente_anexo where cliente_id=? and nome_arquivo='contrato.pdf'",
				String.class, id);
		assertTrue(StorageUtil.haveObject(hash + ".pdf"));

		@SuppressWarnings("unchecked")
		Grid<Object> anexos = _get(v, Grid.class);
		// Gives the first column a key so _getCellComponent can reach its cell; the delete button
		// is expected in that column.
		anexos.getColumns().get(0).setKey("excluir");
		_click(button(GridKt._getCellComponent(anexos, 0, "excluir"), "Excluir anexo do cliente"));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// After confirming, both the database row and the storage object must be gone.
		assertEquals(0, jdbc.queryForObject("select count(*) from cliente_anexo where cliente_id=?", Integer.class, id));
		assertFalse(StorageUtil.haveObject(hash + ".pdf"), "the stored object was left behind");
	}

	@Test
	void vencimentoValidadoNoFormularioFicaGravadoEEAchadoPeloDia() {
		loginMaster();
		String doc = cnpj();
		novo(doc);
		UI.getCurrent().navigate(ClienteView.class);
		Grid<ClienteDTO> grid = pesquisar(doc);
		Long id = GridKt._get(grid, 0).getId();
		_click(button(GridKt._getCellComponent(grid, 0, "options"), "Editar cliente"));
		ClienteFormView form = _get(ClienteFormView.class);
		_click(button(form, "Adicionar novo vencimento"));
		_setValue(_get(form, TextField.class, s -> s.withLabel("Identificador")), "Fatura");
		// 31 is outside the 1 to 30 range named in the expected message, so saving must show that
		// error and write no row.
		_setValue(_get(form, NumberField.class, s -> s.withLabel("Dia Vencimento")), 31d);
		// The entry runs from yesterday to 30 days ahead, so the lookup window used at the end,
		// today to 29 days ahead, lies inside it.
		_setValue(_get(form, DatePicker.class, s -> s.withLabel("A partir de")), LocalDate.now().minusDays(1));
		_setValue(_get(form, DatePicker.class, s -> s.withLabel("Enviar Até")), LocalDate.now().plusDays(30));
		_click(_get(form, Button.class, s -> s.withText("Salvar")));
		// The notification text sits as HTML inside a Div, so the message is matched in its
		// innerHTML property.
		assertTrue(NotificationsKt.getNotifications().stream().anyMatch(n -> _find(n, com.vaadin.flow.component.html.Div.class).stream()
				.anyMatch(d -> String.valueOf(d.getElement().getProperty("innerHTML")).contains("Dia é obrigatório e deve estar entre 1 e 30"))));
		assertEquals(0, jdbc.queryForObject("select count(*) from cliente_vencimento where cliente_id=?", Integer.class, id));

		// Only the day is corrected; the other fields keep their values, so this save stores the
		// entry with day 10.
		_setValue(_get(form, NumberField.class, s -> s.withLabel("Dia Vencimento")), 10d);
		_click(_get(form, Button.class, s -> s.withText("Salvar")));
		assertEquals("Fatura", jdbc.queryForObject("select nome from cliente_vencimento where cliente_id=? and dia=10", String.class, id));
		// The identifier is still in the form after saving, so a successful save leaves the entry
		// fields filled.
		assertEquals("Fatura", _get(form, TextField.class, s -> s.withLabel("Identificador")).getValue());
		assertTrue(vencimentoService.getByDia(CTX.getEstrutura(), 10, LocalDate.now(), LocalDate.now().plusDays(29)).stream()
				.anyMatch(v -> v.getCliente().getId().equals(id)));
	}

	@SuppressWarnings("unchecked")
	private void contato(ClienteContatoView v, TipoContatoEnum tipo, String valor) {
		_click(button(v, "Adicionar contato"));
		List<ComboBox> tipos = _find(v, ComboBox.class, s -> s.withLabel("Tipo"));
		tipos.get(tipos.size() - 1).setValue(tipo);
		List<TextField> valores = _find(v, TextField.class, s -> s.withLabel("Valor"));
		_setValue(valores.get(valores.size() - 1), valor);
	}

	@SuppressWarnings("unchecked")
	private Grid<ClienteDTO> pesquisar(String doc) {
		MultiSelectComboBox<String> inner = _get(_get(ListField.class, s -> s.withLabel("Cpf/Cnpj")), MultiSelectComboBox.class);
		inner.setItems(doc);
		inner.setValue(Set.of(doc));
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		return _get(Grid.class);
	}

	/**
	 * Saves a minimal client with the given document, the name EMPRESA plus the document, empty
	 * tags and no contacts, under CTX's estrutura user, and returns what salvar returns.
	 */
	private Cliente novo(String doc) {
		Cliente c = new Cliente();
		c.setCpfCnpj(doc);
		c.setNome("EMPRESA " + doc);
		c.setTags("");
		return clienteService.salvar(c, CTX.getEu(), new HashSet<>());
	}
}
