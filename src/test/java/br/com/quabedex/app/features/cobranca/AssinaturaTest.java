/*
 * Tests the subscription screen, its invoice dialog and the billing crons through Karibu's mock
 * UI, the database and helpers inherited from CobrancaTestSupport. Subscriptions are created
 * through that support, then listed by a unique name typed in the Nome filter; grid cells are
 * built from their column renderers to click or read them. Tests that need an owner-restricted
 * user first append a fresh login to the LOGINS_ACESSO_ASSINATURAS configuration. The after-each
 * hook restores that value. The divergence test edits the seeded subscription 1 and puts its
 * columns back in a finally block. The crons are run through the support's cron helper, and the
 * resulting state is read back through the services.
 */
package br.com.quabedex.app.features.cobranca;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaFatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaTipoEnum;
import br.com.quabedex.app.features.cobranca.model.ProprietarioEnum;
import br.com.quabedex.app.features.cobranca.model.StatusPagamento;
import br.com.quabedex.app.features.cobranca.repository.CobrancaFaturaRepository;
import br.com.quabedex.app.features.cobranca.service.CobrancaFaturaService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Subscriptions (route "assinatura") and their invoices: list with paging and KPIs, new
 * subscription form, owner rights, manual settlement and overdue check, tax invoice and the cron
 * jobs COBRANCA and NOTA_FISCAL (gaps/cobranca.md jobs 10-19, 34, 36).
 */
class AssinaturaTest extends CobrancaTestSupport {

	@Autowired
	private CobrancaFaturaService cobrancaFaturaService;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	@Autowired
	private CobrancaFaturaRepository cobrancaFaturaRepository;

	/**
	 * Karibu's _get fails unless exactly one button under the parent has this text or tooltip, so
	 * each label must be unique within that parent.
	 */
	private static Button button(Component parent, String textOrTooltip) {
		return _get(parent, Button.class, s -> s.withPredicate(b -> textOrTooltip.equals(b.getText())
				|| (b.getTooltip() != null && textOrTooltip.equals(b.getTooltip().getText()))));
	}

	@SuppressWarnings("unchecked")
	private static Grid<CobrancaAssinatura> crudGrid() {
		return ((GridCrud<CobrancaAssinatura>) _get(GridCrud.class)).getGrid();
	}

	/** The component a grid column renders for a row (as the browser shows it). */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static <T> Component cell(Grid<T> grid, int row, String header) {
		// The column's renderer must be a ComponentRenderer, or the cast fails. It builds a new
		// component for the row's item, so a click acts through that new instance's listeners.
		return ((ComponentRenderer) GridKt._getColumnByHeader(grid, header).getRenderer())
				.createComponent(GridKt._get(grid, row));
	}

	/**
	 * Types the name into the Nome filter and searches, then returns the CRUD grid with the
	 * results.
	 */
	private Grid<CobrancaAssinatura> pesquisar(String nome) {
		_setValue(_get(TextField.class, s -> s.withLabel("Nome")), nome);
		_click(button(UI.getCurrent(), "Pesquisar"));
		return crudGrid();
	}

	/** Job 16 / slip 1: the second page starts at the right row; the KPI counts the active ones. */
	@Test
	void listaPaginadaComIndicadores() {
		// The nanoTime part makes the 7 names unique to this run, so the search returns exactly
		// these.
		String nome = "Pagina " + System.nanoTime();
		Set<Long> criadas = new HashSet<>();
		for (int i = 0; i < 7; i++) {
			criadas.add(novaAssinatura(nome + " " + i, new BigDecimal("100.00")).getId());
		}
		loginMaster();
		UI.getCurrent().navigate("assinatura");
		Grid<CobrancaAssinatura> grid = pesquisar(nome);
		// With pages of 3, the 7 rows span three pages (3, 3 and 1). Reading rows 0 to 6 fetches
		// every page, so a wrong page offset shows up as a missing or repeated id.
		grid.setPageSize(3);
		assertEquals(7, GridKt._size(grid));
		Set<Long> vistas = new HashSet<>();
		for (int i = 0; i < 7; i++) {
			vistas.add(GridKt._get(grid, i).getId());
		}
		assertEquals(criadas, vistas);

		// Counts the active, unblocked subscriptions other than one fixed CPF-CNPJ; the KPI is
		// expected to show that number.
		Integer ativas = jdbc.queryForObject("select count(*) from cobranca_assinatura where ativo=1 and bloqueado=0"
				+ " and cpf_cnpj!='12345678000195'", Integer.class);
		String kpi = _get(TextField.class, s -> s.withLabel("Assinaturas Ativas")).getValue();
		// The check is for the count followed by a space, so a count of 12 cannot pass against a
		// KPI of 120.
		assertTrue(kpi.startsWith(ativas + " "), kpi);
	}

	/** Job 16: a name typed while the CPF-CNPJ filter holds a value is the one searched. */
	@Test
	void nomeDigitadoComCnpjPreenchidoPesquisaPeloNome() {
		// A name that only this run's subscription carries.
		CobrancaAssinatura ca = novaAssinatura("Filtro " + System.nanoTime(), new BigDecimal("90.00"));
		loginMaster();
		UI.getCurrent().navigate("assinatura");
		// The random CNPJ matches no subscription, so finding one row proves the name filter was
		// the one used.
		_setValue(_get(TextField.class, s -> s.withLabel("CPF-CNPJ")), cnpj());
		Grid<CobrancaAssinatura> grid = pesquisar(ca.getNome());
		assertEquals(1, GridKt._size(grid));
		assertEquals(ca.getId(), GridKt._get(grid, 0).getId());
	}

	/** Job 17 / slip 2: "Ja existe" is asked only when the CPF/CNPJ already has a subscription. */
	@Test
	void novaAssinaturaPerguntaSoQuandoDocumentoExiste() {
		CobrancaAssinatura existente = novaAssinatura("Existente " + System.nanoTime(), new BigDecimal("50.00"));
		loginMaster();
		UI.getCurrent().navigate("assinatura");

		String novo = cnpj();
		preencherNova(novo, "Nova " + System.nanoTime());
		// A new document saves at once, with no confirmation dialog.
		assertTrue(_find(ConfirmationDialog.class).isEmpty(), "no question for a new document");
		List<CobrancaAssinatura> salvas = cas.getByCpfCnpj(novo);
		assertEquals(1, salvas.size());
		// setScale(2) is needed because BigDecimal.equals compares scale: 199.9 and 199.90 are not
		// equal under equals.
		assertEquals(new BigDecimal("199.90"), salvas.get(0).getValorMensal().setScale(2));
		assertEquals(1, jdbc.queryForObject("select count(*) from cobranca_assinatura_log where cobranca_assinatura_id=?"
				+ " and movimentacao='Inserindo assinatura'", Integer.class, salvas.get(0).getId()));

		// Reusing an existing subscription's document must raise the "já está cadastrado" question
		// before saving.
		preencherNova(existente.getCpfCnpj(), "Repetida " + System.nanoTime());
		ConfirmationDialog cd = _get(ConfirmationDialog.class);
		assertTrue(text(cd).contains("já está cadastrado"), text(cd));
		_click(cd.getConfirm());
		// Confirming saves a second subscription for the same document.
		assertEquals(2, cas.getByCpfCnpj(existente.getCpfCnpj()).size());
	}

	/**
	 * Fills every field of the new-subscription form and saves. Asserting there is no "Inválido"
	 * notification makes a rejected form fail here rather than at a later check.
	 */
	private void preencherNova(String doc, String nome) {
		_click(button(UI.getCurrent(), "Nova assinatura"));
		CobrancaAssinaturaFormView form = _get(CobrancaAssinaturaFormView.class);
		_get(form, ComboBox.class, s -> s.withLabel("Tipo Cobranca")).setValue(CobrancaTipoEnum.PIX);
		_setValue(_get(form, TextField.class, s -> s.withLabel("CPF-CNPJ")), doc);
		_setValue(_get(form, TextField.class, s -> s.withLabel("Nome")), nome);
		_setValue(_get(form, TextField.class, s -> s.withLabel("Cep")), "01310100");
		_setValue(_get(form, TextField.class, s -> s.withLabel("Número")), "10");
		_setValue(_get(form, TextField.class, s -> s.withLabel("Celular")), "11988887777");
		_get(form, ListField.class).setValue("financeiro@cliente.example");
		_setValue(_get(form, TextField.class, s -> s.withLabel("Vendedor")), "Ana");
		_setValue(_get(form, NumberField.class, s -> s.withLabel("Valor Mensal")), 199.90);
		_click(button(form, "Salvar"));
		assertFalse(notifications().contains("Inválido"), notifications());
	}

	/**
	 * Holds the configuration value read before it was changed; null means there is nothing to
	 * restore.
	 */
	private String configOriginal;

	/** A user whose login the owner check accepts (RICARDO), listed in LOGINS_ACESSO_ASSINATURAS. */
	private String donoComAcesso() {
		return donoComAcesso("alfredo");
	}

	/**
	 * Reads the current allowed-login list, creates a user with ASSINATURA_VIEW whose login starts
	 * with the prefix, and appends that login after a comma.
	 */
	private String donoComAcesso(String prefixo) {
		configOriginal = jdbc.queryForObject(
				"select valor from configurations where configuracao='LOGINS_ACESSO_ASSINATURAS'", String.class);
		String login = novoUsuario(prefixo, "ASSINATURA_VIEW").getUsuario().getLogin();
		jdbc.update("update configurations set valor=? where configuracao='LOGINS_ACESSO_ASSINATURAS'",
				configOriginal + "," + login);
		return login;
	}

	@AfterEach
	void restaurarConfiguracao() {
		// Restores only when a test changed the value, then clears the field so the next test
		// starts with nothing pending.
		if (configOriginal != null) {
			jdbc.update("update configurations set valor=? where configuracao='LOGINS_ACESSO_ASSINATURAS'", configOriginal);
			configOriginal = null;
		}
	}

	/**
	 * Creates a subscription, sets its owner and saves it again.
	 */
	private CobrancaAssinatura assinaturaDe(String nome, ProprietarioEnum dono) {
		CobrancaAssinatura ca = novaAssinatura(nome, new BigDecimal("80.00"));
		ca.setProprietario(dono);
		return cas.save(ca);
	}

	/** Jobs 17-18 / slip 3: a login the list lets edit a subscription can also save it in the form. */
	@Test
	void proprietarioPodeEditarNaListaENoFormulario() {
		// A login the owner check accepts for the first owner value but not for the second.
		String login = donoComAcesso();
		String nome = "Dono " + System.nanoTime();
		CobrancaAssinatura dele = assinaturaDe(nome + " A", ProprietarioEnum.RICARDO);
		assinaturaDe(nome + " B", ProprietarioEnum.JERIAM);

		login(login, SENHA, "");
		UI.getCurrent().navigate("assinatura");
		Grid<CobrancaAssinatura> grid = pesquisar(nome);
		assertEquals(2, GridKt._size(grid));
		for (int i = 0; i < 2; i++) {
			// Exactly one of the two rows belongs to that owner, and only that row should allow
			// the actions.
			boolean dono = GridKt._get(grid, i).getId().equals(dele.getId());
			// list: the "Ativo" toggle asks for confirmation only for the owner's subscription
			((Button) cell(grid, i, "Ativo")).click();
			assertEquals(dono, !_find(ConfirmationDialog.class).isEmpty(), "toggle, owner=" + dono);
			// Open dialogs are closed so the next row's check sees only the dialog it opens.
			_find(ConfirmationDialog.class).forEach(ConfirmationDialog::close);
			// form: the same subscriptions may be saved
			grid.select(GridKt._get(grid, i));
			_click(button(UI.getCurrent(), "Editar assinatura"));
			CobrancaAssinaturaFormView form = _get(CobrancaAssinaturaFormView.class);
			assertEquals(dono, button(form, "Salvar").isEnabled(), "Salvar, owner=" + dono);
			// The form is closed so the next row's edit opens a new one.
			form.close();
		}
	}

	/** Opens the owner's subscription's invoices from the list (button "Faturas"). */
	@SuppressWarnings("unchecked")
	private Grid<CobrancaFatura> abrirFaturas(CobrancaAssinatura ca) {
		// Selects row 0, so it relies on the subscription's name being unique in the search.
		UI.getCurrent().navigate("assinatura");
		Grid<CobrancaAssinatura> grid = pesquisar(ca.getNome());
		grid.select(GridKt._get(grid, 0));
		_click(button(UI.getCurrent(), "Faturas"));
		// The invoice grid is told apart from the subscription grid by its bean type.
		return _get(Grid.class, s -> s.withPredicate(g -> CobrancaFatura.class.equals(g.getBeanType())));
	}

	/** Jobs 10, 13, 19 / slip 4: a manual settlement clears the overdue flag at once. */
	@Test
	void baixaManualLimpaInadimplencia() {
		// A manual settlement of an overdue invoice clears the overdue flag straight away.
		String login = donoComAcesso();
		CobrancaAssinatura ca = assinaturaDe("Baixa " + System.nanoTime(), ProprietarioEnum.RICARDO);
		// An invoice due 5 days ago, so the overdue check below flags the subscription.
		CobrancaFatura vencida = cobrancaFaturaService.criarFaturaAvulsa(ca, new BigDecimal("80.00"),
				CobrancaTipoEnum.PIX, LocalDate.now().minusDays(5), "teste");
		cas.checarInadimplencia(ca.getCpfCnpj());
		assertTrue(cas.getById(ca.getId()).isInadimplente());

		login(login, SENHA, "");
		Grid<CobrancaFatura> faturas = abrirFaturas(ca);
		assertEquals(1, GridKt._size(faturas));
		// The Pagar cell is a link labelled PIX whose address holds the invoice's payment id.
		Anchor pix = (Anchor) cell(faturas, 0, "Pagar");
		assertEquals("PIX", pix.getText());
		assertTrue(pix.getHref().contains(vencida.getStarkId()), pix.getHref());

		faturas.select(GridKt._get(faturas, 0));
		_click(button(UI.getCurrent(), "Baixar manual"));
		// The confirmation comes first, then the required justification, then Salvar.
		_click(_get(ConfirmationDialog.class).getConfirm());
		_setValue(_get(TextArea.class, s -> s.withLabel("Justificativa")), "pago em dinheiro");
		_click(button(UI.getCurrent(), "Salvar"));

		CobrancaFatura baixada = cobrancaFaturaService.getById(vencida.getId());
		assertEquals(StatusPagamento.BAIXA_MANUAL, baixada.getStatus());
		// compareTo ignores scale, so 80.00 and 80 count as equal.
		assertEquals(0, new BigDecimal("80.00").compareTo(baixada.getValorPago()));
		assertFalse(cas.getById(ca.getId()).isInadimplente());
	}

	/** Jobs 11, 14, 36: "Gerar" issues the tax invoice at eNotas; after the NOTA_FISCAL cron its PDF shows. */
	@Test
	void notaFiscalGeradaEBaixadaAposCron() throws Exception {
		// Clicking NF requests the tax invoice; after the NOTA_FISCAL cron the cell offers its PDF
		// for download. Cancelling the other invoice marks it CANCELADO.
		String login = donoComAcesso();
		CobrancaAssinatura ca = assinaturaDe("Nota " + System.nanoTime(), ProprietarioEnum.RICARDO);
		assertNotNull(ca.getEnotasClienteId(), "client registered at eNotas on save");
		CobrancaFatura cf = cobrancaFaturaService.criarFaturaAvulsa(ca, new BigDecimal("80.00"), CobrancaTipoEnum.PIX,
				LocalDate.now().plusDays(8), "teste");
		CobrancaFatura cancelar = cobrancaFaturaService.criarFaturaAvulsa(ca, new BigDecimal("30.00"),
				CobrancaTipoEnum.PIX, LocalDate.now().plusDays(8), "teste");

		login(login, SENHA, "");
		Grid<CobrancaFatura> faturas = abrirFaturas(ca);
		// The grid's row order is not fixed, so the row of cf is found: 0 or 1. The other invoice
		// is then on row 1 minus that.
		int linha = GridKt._get(faturas, 0).getId().equals(cf.getId()) ? 0 : 1;
		((Button) cell(faturas, linha, "NF")).click();
		assertNotNull(cobrancaFaturaService.getById(cf.getId()).getEnotasId());
		// The cell is rebuilt from the updated row and must now show Processando.
		assertEquals("Processando", text(cell(faturas, linha, "NF")).trim());

		faturas.select(GridKt._get(faturas, 1 - linha));
		_click(button(UI.getCurrent(), "Cancelar"));
		_setValue(_get(TextArea.class, s -> s.withLabel("Justificativa")), "duplicada");
		_click(button(UI.getCurrent(), "Salvar"));
		assertEquals(StatusPagamento.CANCELADO, cobrancaFaturaService.getById(cancelar.getId()).getStatus());

		// The cron runs only after a fixed 6 s pause, and the PDF link is checked once, with no
		// retry.
		Thread.sleep(6000);
		assertTrue(cron("NOTA_FISCAL").getBoolean("success"));
		String link = cobrancaFaturaService.getById(cf.getId()).getLinkPdfEnotas();
		assertTrue(link != null && link.endsWith(".pdf"), link);
		_click(button(UI.getCurrent(), "Fechar"));
		// The dialog is reopened so the grid holds fresh rows, and cf's row is found again.
		faturas = abrirFaturas(ca);
		linha = GridKt._get(faturas, 0).getId().equals(cf.getId()) ? 0 : 1;
		Anchor baixar = (Anchor) cell(faturas, linha, "NF");
		assertEquals("Baixar", baixar.getText());
	}

	/** Job 20: two attachments are stored and come back in one zip, numbered. */
	@Test
	void anexosGravadosEBaixadosEmZip() throws Exception {
		// Two uploaded attachments are saved and come back, numbered, in one zip.
		CobrancaAssinatura ca = novaAssinatura("Anexo " + System.nanoTime(), new BigDecimal("70.00"));
		loginMaster();
		UI.getCurrent().navigate("assinatura");
		Grid<CobrancaAssinatura> grid = pesquisar(ca.getNome());
		((Button) cell(grid, 0, "Anexos")).click();
		CobrancaAssinaturaAnexoView anexos = _get(CobrancaAssinaturaAnexoView.class);
		Upload upload = _get(anexos, Upload.class);
		UploadKt._upload(upload, "contrato.pdf", "application/pdf", "%PDF-1.4 contrato".getBytes());
		UploadKt._upload(upload, "aditivo.pdf", "application/pdf", "%PDF-1.4 aditivo".getBytes());
		_click(button(anexos, "Gravar"));
		assertEquals(2, jdbc.queryForObject("select count(*) from cobranca_assinatura_anexo where cobranca_assinatura_id=?",
				Integer.class, ca.getId()));

		_click(button(anexos, "Baixar Todos"));
		Anchor zip = _get(Anchor.class, s -> s.withText("Cobranca-assinatura-anexo.zip"));
		Set<String> nomes = new HashSet<>();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(DownloadKt._download(zip)))) {
			for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
				// Turns each entry into name:content in a form the check can match. Every digit
				// followed by a dash becomes #, and the PDF header is dropped. For example,
				// 1-aditivo.pdf holding "%PDF-1.4 aditivo" becomes #-aditivo.pdf:aditivo.
				nomes.add(e.getName().replaceAll("\\d-", "#-") + ":" + new String(zis.readAllBytes()).replace("%PDF-1.4 ", ""));
			}
		}
		assertEquals(2, nomes.size());
		// Both entries must fit the numbered-name pattern with contrato or aditivo content.
		assertTrue(nomes.stream().allMatch(n -> n.matches("#-(contrato|aditivo)\\.pdf:(contrato|aditivo)")), nomes.toString());
	}

	/** Job 19 and the divergence rule: closing the invoices flags more active users than contracted. */
	@Test
	void fecharFaturasChecaDivergencia() throws Exception {
		// the seeded acme subscription (owner JERIAM) is the one linked to acme's users; restored below
		Map<String, Object> original = jdbc.queryForMap(
				"select nro_usuarios, nro_logins_operadora, nro_ramais, nro_whatsapp, divergente, enotas_cliente_id from cobranca_assinatura where id=1");
		// Creates an owner user for this test and adds its login to the allowed list.
		String login = donoComAcesso("bento");
		CobrancaAssinatura acme = cas.getById(1L);
		// counted as the rule counts: the active users of every estrutura on this subscription
		int ativos = 0;
		// For example, two structures with 3 and 4 active users give 7.
		for (EstruturaComplemento ec : estruturaComplementoService.getByCobrancaAssinatura(acme)) {
			ativos += eus.getAtivosByEstrutura(ec.getEstrutura()).size();
		}
		try {
			// only the user count may diverge: other tests add logins, extensions and WhatsApp accounts to acme
			jdbc.update("update cobranca_assinatura set nro_usuarios=?, nro_logins_operadora=100000, nro_ramais=100000, nro_whatsapp=100000, divergente=0 where id=1", ativos - 1);
			login(login, SENHA, "");
			abrirFaturas(acme);
			_click(button(UI.getCurrent(), "Fechar"));
			// The flag is polled because it is set after the click returns; 30 is the limit given
			// to waitUntil.
			waitUntil(() -> jdbc.queryForObject("select divergente from cobranca_assinatura where id=1", Boolean.class), 30);

			// With the contracted count equal to the active count, the next close must clear the
			// flag.
			jdbc.update("update cobranca_assinatura set nro_usuarios=? where id=1", ativos);
			abrirFaturas(acme);
			_click(button(UI.getCurrent(), "Fechar"));
			waitUntil(() -> !jdbc.queryForObject("select divergente from cobranca_assinatura where id=1", Boolean.class), 30);
		} finally {
			// Restores the six columns read at the start, whether or not the checks passed.
			jdbc.update("update cobranca_assinatura set nro_usuarios=?, nro_logins_operadora=?, nro_ramais=?, nro_whatsapp=?, divergente=?, enotas_cliente_id=? where id=1",
					original.get("nro_usuarios"), original.get("nro_logins_operadora"), original.get("nro_ramais"), original.get("nro_whatsapp"),
					original.get("divergente"), original.get("enotas_cliente_id"));
		}
	}

	/** Job 34: the COBRANCA cron bills a subscription due soon at StarkBank and flags overdue ones. */
	@Test
	void cronCobrancaGeraFaturaEMarcaInadimplente() throws Exception {
		// Due in 3 days, so the cron should bill it now.
		CobrancaAssinatura devida = novaAssinatura("Cron " + System.nanoTime(), new BigDecimal("120.00"));
		LocalDate vencimento = LocalDate.now().plusDays(3);
		devida.setProximoVencimento(vencimento);
		cas.save(devida);
		CobrancaAssinatura atrasada = novaAssinatura("Atrasada " + System.nanoTime(), new BigDecimal("60.00"));
		// An invoice 4 days overdue, so the cron should flag this subscription.
		cobrancaFaturaService.criarFaturaAvulsa(atrasada, new BigDecimal("60.00"), CobrancaTipoEnum.PIX,
				LocalDate.now().minusDays(4), "teste");
		CobrancaAssinatura emDia = novaAssinatura("EmDia " + System.nanoTime(), new BigDecimal("60.00"));
		// An invoice due tomorrow is not overdue, so this subscription stays unflagged.
		cobrancaFaturaService.criarFaturaAvulsa(emDia, new BigDecimal("60.00"), CobrancaTipoEnum.PIX,
				LocalDate.now().plusDays(1), "teste");

		JSONObject r = cron("COBRANCA");
		assertTrue(r.getBoolean("success"), r.toString());

		List<CobrancaFatura> geradas = cobrancaFaturaService.getByCobrancaAssinatura(cas.getById(devida.getId()));
		// Exactly one invoice is expected, still open, with a payment id and the monthly value.
		assertEquals(1, geradas.size());
		assertEquals(StatusPagamento.EM_ABERTO, geradas.get(0).getStatus());
		assertNotNull(geradas.get(0).getStarkId());
		assertEquals(0, new BigDecimal("120.00").compareTo(geradas.get(0).getValor()));
		// Billing moves the next due date forward by one month from the due date just billed.
		assertEquals(vencimento.plusMonths(1), cas.getById(devida.getId()).getProximoVencimento());
		assertTrue(cas.getById(atrasada.getId()).isInadimplente());
		assertFalse(cas.getById(emDia.getId()).isInadimplente());
	}
}
