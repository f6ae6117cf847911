/*
 * Tests the marketing campaign feature three ways: by driving the Vaadin screen with Karibu
 * locators, by calling MarketingService and MarketingSendService directly, and by posting webhook
 * JSON through FilterMain. Before each test a new active marketing account is saved for the
 * estrutura of estrutura usuario 1, and the estrutura's marketing accounts plus the id servico are
 * registered with the HTTP service at MOORSE; after each test the accounts the test saved are
 * switched off. Campaigns come from campanha, which builds a #numero/#nome spreadsheet and saves
 * it the way the form does. Unique numbers and System.nanoTime names keep tests from seeing each
 * other's rows, and results are read back through the services or JdbcTemplate counts.
 */
package br.com.quabedex.app.features.marketing;

import static br.com.quabedex.app.features.marketing.AreaTestSupport.http;
import static br.com.quabedex.app.features.marketing.AreaTestSupport.post;
import static br.com.quabedex.app.features.marketing.AreaTestSupport.waitUntil;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaService;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.marketing.model.Marketing;
import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.marketing.model.MarketingItemStatus;
import br.com.quabedex.app.features.marketing.model.MarketingStatus;
import br.com.quabedex.app.features.marketing.model.MarketingTipo;
import br.com.quabedex.app.features.marketing.service.MarketingSendService;
import br.com.quabedex.app.features.marketing.service.MarketingService;
import br.com.quabedex.app.features.migracaoestrutura.service.MigracaoEstruturaService;
import br.com.quabedex.app.features.producaopainel.ProducaoFixture;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppBloqueioService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Marketing campaigns: create with the .xlsx list, start, pause and delete through the screen
 * (jobs 1-3), test send reaching the Moorse stand-in (job 4), the send rules (blocked number,
 * pause during an official run) and the marketing webhook (job 8).
 */
class MarketingTest extends AreaKaribuTest {

	/**
	 * The MOORSE_URL environment variable overrides the localhost:8093 default. Tests use its
	 * register, disconnect and messages.json paths.
	 */
	private static final String MOORSE = System.getenv().getOrDefault("MOORSE_URL", "http://localhost:8093");

	@Autowired
	private FilterMain filterMain;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private WhatsAppContaService contaService;
	@Autowired
	private MarketingService marketingService;
	@Autowired
	private MarketingSendService sendService;
	@Autowired
	private WhatsAppBloqueioService bloqueioService;
	@Autowired
	private WhatsAppAtendenteService atendenteService;
	@Autowired
	private EstruturaService estruturaService;
	@Autowired
	private AnaliseFaturaService analiseFaturaService;
	@Autowired
	private MigracaoEstruturaService migracaoEstruturaService;

	/**
	 * Reloaded before each test. Campaigns are saved as this user, and number blocks and
	 * attendants belong to it.
	 */
	private EstruturaUsuario eu;
	private WhatsAppConta conta;
	/**
	 * Every account novaConta saved, so desativarContas can switch each one off after the test.
	 */
	private final List<WhatsAppConta> contasCriadas = new ArrayList<>();

	@BeforeEach
	void conta() throws Exception {
		eu = estruturaUsuarioService.getById(1L);
		// The account is saved before the loop so that the loop, which asks for the estrutura's
		// marketing accounts, can include it.
		conta = novaConta(false, true);
		// every marketing account of acme and the number-check account are known to the stand-in
		for (WhatsAppConta wc : contaService.getContaByEstruturaMarketing(eu.getEstrutura())) {
			// An empty, non-null body makes http send a POST instead of a GET.
			http(MOORSE + "/register?id=" + wc.getMooseId(), "");
		}
		http(MOORSE + "/register?id=servico", "");
	}

	@AfterEach
	void desativarContas() {
		for (WhatsAppConta wc : contasCriadas) {
			// Only the ativo and marketing flags are cleared and the rows stay. Accounts from
			// earlier tests then stop appearing among the estrutura's marketing accounts.
			jdbc.update("update whatsapp_conta set ativo=0, marketing=0 where id=?", wc.getId());
		}
	}

	@Test
	void criarPelaTelaComPlanilhaIniciarPausarEExcluir() throws Exception {
		// The nanoTime suffix makes the name unique. porNome needs this because queryForObject
		// fails unless exactly one row matches.
		String nome = "Campanha " + System.nanoTime();
		String n1 = AreaTestSupport.celular(), n2 = AreaTestSupport.celular();
		loginMaster();
		UI.getCurrent().navigate("marketing");
		Grid<Marketing> grid = grid();
		AtomicInteger refreshes = new AtomicInteger();
		// Holds the current provider instance, so the check after saving passes whether the screen
		// refreshes this provider or replaces it.
		Object carregado = grid.getDataProvider();
		grid.getDataProvider().addDataProviderListener(e -> refreshes.incrementAndGet());

		_click(_get(Button.class, s -> s.withText("Nova Campanha")));
		_setValue(_get(TextField.class, s -> s.withLabel("Nome Campanha")), nome);
		// Picks the account created in the @BeforeEach method.
		selecionarConta(_get(ComboBox.class, s -> s.withLabel("Conta")));
		_setValue(_get(TextArea.class, s -> s.withLabel("Mensagem")), "Olá #nome");
		// The form may hold more than one Upload, so the list upload is found as the one whose
		// accepted types include .xlsx.
		Upload lista = _find(Upload.class).stream().filter(u -> Arrays.asList(u.getAcceptedFileTypes().toArray()).contains(".xlsx"))
				.findFirst().orElseThrow();
		// A header and three rows. The asserts below expect only the two celular rows to become
		// items, so the row with 123 as its number must be dropped.
		UploadKt._upload(lista, "lista.xlsx",
				AreaTestSupport.xlsx(new String[] { "#numero", "#nome" }, new String[] { n1, "Ana" }, new String[] { n2, "Bia" },
						new String[] { "123", "Invalido" }));
		_click(_get(Button.class, s -> s.withText("Salvar")));

		Marketing m = porNome(nome);
		assertEquals(MarketingStatus.EM_CRIACAO, m.getStatus());
		List<MarketingItem> itens = marketingService.getByMarketing(m);
		assertEquals(2, itens.size());
		assertTrue(itens.stream().allMatch(i -> i.getStatus() == MarketingItemStatus.AGUARDANDO));
		// With the header #numero, #nome, an expected count of 1 means only #nome is stored as a
		// field of the item.
		assertEquals(1, marketingService.getCampos(itens.get(0)).size());
		assertTrue(refreshes.get() > 0 || grid.getDataProvider() != carregado, "the campaign list refreshes when the form closes");

		// The toolbar buttons act on the grid selection, so the row is selected again before each
		// action.
		selecionar(grid, m);
		_click(_get(Button.class, s -> s.withText("Iniciar Campanha")));
		confirmar();
		// Status is read back through the service by id, not from the grid row.
		assertEquals(MarketingStatus.PROCESSANDO, marketingService.getById(m.getId()).getStatus());

		selecionar(grid, m);
		_click(_get(Button.class, s -> s.withText("Pausar Campanha")));
		confirmar();
		assertEquals(MarketingStatus.PAUSADA, marketingService.getById(m.getId()).getStatus());

		selecionar(grid, m);
		_click(deleteButton());
		// Several buttons may read Excluir. Keeping the last visible match picks the confirmation
		// button opened by the click above.
		_click(_find(Button.class, s -> s.withText("Excluir")).stream().filter(b -> b.isVisible()).reduce((a, b) -> b).orElseThrow());
		// The campaign, its items and the items' fields must all be gone. Item ids were captured
		// earlier because the items can no longer be loaded.
		assertEquals(0, jdbc.queryForObject("select count(*) from marketing where id=?", Integer.class, m.getId()));
		assertEquals(0, jdbc.queryForObject("select count(*) from marketing_item where marketing_id=?", Integer.class, m.getId()));
		assertEquals(0, jdbc.queryForObject("select count(*) from marketing_item_campos where marketing_item_id in (?, ?)",
				Integer.class, itens.get(0).getId(), itens.get(1).getId()));
	}

	@Test
	void testarEnvioChegaAoMoorse() throws Exception {
		String numero = AreaTestSupport.celular();
		Marketing m = campanha(conta, "Oi #nome, oferta", new String[] { numero, "Carla" });
		loginMaster();
		UI.getCurrent().navigate("marketing");
		selecionar(grid(), m);
		// Opens the test dialog. The dialog has its own Testar button, so that one is looked up
		// inside the dialog below.
		_click(_find(Button.class, s -> s.withText("Testar")).get(0));
		// The last opened dialog is the one just shown.
		Dialog d = _find(Dialog.class).stream().filter(Dialog::isOpened).reduce((a, b) -> b).orElseThrow();
		_setValue(_get(d, TextField.class), numero);
		_click(_get(d, Button.class, s -> s.withText("Testar")));

		MarketingItem item = marketingService.getByMarketing(m).get(0);
		// The item's error text is the failure message, so a failed send shows its reason.
		assertEquals(MarketingItemStatus.PROCESSANDO, item.getStatus(), String.valueOf(item.getErro()));
		assertNotNull(item.getMessageId());
		// Sent messages are read back with a GET. The message id and the text with #nome replaced
		// by Carla must both be there.
		String enviados = http(MOORSE + "/messages.json", null);
		assertTrue(enviados.contains(item.getMessageId()), "message reached the stand-in");
		assertTrue(enviados.contains("Oi Carla, oferta"));

		// the item export lists the item with its new status
		_click(_get(Button.class, s -> s.withText("Exportar")));
		// The export bytes are read from the session resource behind the dialog's link.
		byte[] planilha = AreaTestSupport.download(_get(_get(DownloadDialog.class), Anchor.class));
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(planilha))) {
			// Row 0 is the header, so row 1 is the single item: number in cell 0, status in cell
			// 1.
			assertEquals(numero, wb.getSheet("Exportacao").getRow(1).getCell(0).getStringCellValue());
			assertEquals("PROCESSANDO", wb.getSheet("Exportacao").getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	void verificarCanaisDesativaContaDesconectada() throws Exception {
		// A second active account that the service then reports as disconnected. The original
		// account must stay active, which shows only the failing channel is switched off.
		WhatsAppConta desconectada = novaConta(false, true);
		http(MOORSE + "/disconnect?id=" + desconectada.getMooseId(), "");
		loginMaster();
		UI.getCurrent().navigate("marketing");
		_click(_get(Button.class, s -> s.withText("Verificar Canais")));
		assertFalse(contaService.getById(desconectada.getId()).isAtivo());
		assertEquals("Problemas integracao", contaService.getById(desconectada.getId()).getObservacao());
		assertTrue(contaService.getById(conta.getId()).isAtivo());
	}

	@Test
	void numeroBloqueadoNaoRecebe() throws Exception {
		String bloqueado = AreaTestSupport.celular(), livre = AreaTestSupport.celular();
		// Items are sent one by one with enviar. The blocked number must end in ERRO with the
		// reason Numero bloqueado, while the other number goes out as PROCESSANDO.
		Marketing m = campanha(conta, "Promo", new String[] { bloqueado, "A" }, new String[] { livre, "B" });
		bloqueioService.bloquear(eu, bloqueado);
		for (MarketingItem item : marketingService.getByMarketing(m)) {
			MarketingItem enviado = sendService.enviar(item, conta);
			if (item.getNumero().equals(bloqueado)) {
				assertEquals(MarketingItemStatus.ERRO, enviado.getStatus());
				assertEquals("Numero bloqueado", enviado.getErro());
			} else {
				assertEquals(MarketingItemStatus.PROCESSANDO, enviado.getStatus(), String.valueOf(enviado.getErro()));
			}
		}
	}

	@Test
	void pausarDuranteEnvioOficialMantemPausada() throws Exception {
		// Created as official but inactive, so it is registered here explicitly instead of in
		// conta.
		WhatsAppConta oficial = novaConta(true, false);
		http(MOORSE + "/register?id=" + oficial.getMooseId(), "");
		// 150 rows keep the run going long enough for the pause to arrive mid-list.
		String[][] linhas = new String[150][];
		for (int i = 0; i < linhas.length; i++) {
			linhas[i] = new String[] { AreaTestSupport.celular(), "N" + i };
		}
		Marketing m = campanha(oficial, "", linhas);
		sendService.iniciarCampanha(m, oficial);
		// Waits up to 30 s until at least one item has left AGUARDANDO, which means sending has
		// begun.
		waitUntil(() -> marketingService.getByMarketingAndStatus(m, MarketingItemStatus.AGUARDANDO).size() < linhas.length, 30);
		// The campaign is reloaded by id before pausing, so the pause works on the row's current
		// state.
		marketingService.pausarCampanha(marketingService.getById(m.getId()));
		// the run has ended once the pending items stop changing
		int antes;
		// The pending count is sampled 1.5 s apart until it stops changing. For example, 120 then
		// 118 loops again, and 118 then 118 stops with antes at 118.
		do {
			antes = marketingService.getByMarketingAndStatus(m, MarketingItemStatus.AGUARDANDO).size();
			Thread.sleep(1500);
		} while (antes != marketingService.getByMarketingAndStatus(m, MarketingItemStatus.AGUARDANDO).size());
		// A positive count shows the pause stopped the run before all 150 items were sent. The
		// next check shows the run ending did not overwrite PAUSADA.
		assertTrue(antes > 0, "paused before the end of the list");
		assertEquals(MarketingStatus.PAUSADA, marketingService.getById(m.getId()).getStatus());
	}

	@Test
	void webhookMarcaLidaERegistraRespostaUmaVez() throws Exception {
		String numero = AreaTestSupport.celular();
		Marketing m = campanha(conta, "Oi #nome", new String[] { numero, "Davi" });
		MarketingItem item = sendService.enviar(marketingService.getByMarketing(m).get(0), conta);
		assertNotNull(item.getMessageId());

		// The webhook finds the item through integrationId, which is the account's mooseId, and
		// id, which is the item's messageId.
		String lida = new JSONObject().put("status", "LIDA").put("integrationId", conta.getMooseId()).put("id", item.getMessageId())
				.toString();
		// Success is judged by the response body, which must contain "success":true.
		assertTrue(post(filterMain, "/webhook-marketing?token=WEBHOOK_TOKEN_PLACEHOLDER", lida).contains("\"success\":true"));
		item = marketingService.getItemByMessageId(item.getMessageId());
		assertEquals(MarketingItemStatus.LIDA, item.getStatus());
		assertNotNull(item.getDataHoraLeitura());

		// a reply to a campaign with an attendant opens a conversation and stores the reply once
		comAtendente(m, item);
		String resposta = "Quero saber mais " + System.nanoTime();
		// The reply comes from the item's WhatsApp number. The nanoTime suffix makes the content
		// unique, so the count below sees only this reply, and answeredDate is an ISO time without
		// nanoseconds.
		String respondida = new JSONObject().put("status", "RESPONDIDA").put("integrationId", conta.getMooseId())
				.put("from", item.getNumeroWhats()).put("content", resposta).put("type", "TEXTO")
				.put("answeredDate", LocalDateTime.now().withNano(0).toString())
				.put("urlFile", MOORSE + "/arquivo.pdf").toString();
		assertTrue(post(filterMain, "/webhook-marketing?token=WEBHOOK_TOKEN_PLACEHOLDER", respondida).contains("\"success\":true"));
		item = marketingService.getItemByMessageId(item.getMessageId());
		assertEquals(MarketingItemStatus.RESPONDIDA, item.getStatus());
		assertEquals(resposta, item.getRespostas());
		// Exactly one conversation message holds the reply text.
		assertEquals(1, jdbc.queryForObject("select count(*) from whatsapp_mensagem where content=?", Integer.class, resposta));
	}

	@Test
	void linhaComFalhaMarcaCampanhaComErro() throws Exception {
		// a field column headed by a number (2024) fails on every row
		byte[] planilha;
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Row cab = wb.createSheet().createRow(0);
			cab.createCell(0).setCellValue("#numero");
			// The header cell is numeric rather than text.
			cab.createCell(1).setCellValue(2024);
			wb.getSheetAt(0).createRow(1).createCell(0).setCellValue(AreaTestSupport.celular());
			wb.write(out);
			planilha = out.toByteArray();
		}
		// Reloaded by id to read the status and observacao that processing stored.
		Marketing m = marketingService.getById(campanha(conta, "Promo", planilha).getId());
		assertEquals(MarketingStatus.ERRO, m.getStatus());
		assertTrue(m.getObservacao().startsWith("Linha 2: "), m.getObservacao());
	}

	@Test
	void itensPorNumeroSoDaEstrutura() throws Exception {
		String numero = AreaTestSupport.celular();
		campanha(conta, "Promo", new String[] { numero, "Eva" });
		// A second estrutura. The same number must yield items only for the estrutura that owns
		// the campaign.
		Estrutura outra = new ProducaoFixture(ctx).estrutura().estrutura;
		assertEquals(1, marketingService.getByNumero(eu.getEstrutura(), numero).size());
		assertTrue(marketingService.getByNumero(outra, numero).isEmpty());
	}

	@Test
	void respostaSemChamadoNaoMarcaRespondida() throws Exception {
		// a name longer than the conversation's column makes opening the ticket fail
		Marketing m = campanha(conta, "Oi #nome", new String[] { AreaTestSupport.celular(), "N".repeat(300) });
		MarketingItem item = sendService.enviar(marketingService.getByMarketing(m).get(0), conta);
		comAtendente(m, item);
		String respondida = new JSONObject().put("status", "RESPONDIDA").put("integrationId", conta.getMooseId())
				.put("from", item.getNumeroWhats()).put("content", "Quero").put("type", "TEXTO").toString();
		// The webhook must report failure, and the item must keep PROCESSANDO instead of becoming
		// RESPONDIDA.
		assertFalse(post(filterMain, "/webhook-marketing?token=WEBHOOK_TOKEN_PLACEHOLDER", respondida).contains("\"success\":true"));
		assertEquals(MarketingItemStatus.PROCESSANDO, marketingService.getItemByMessageId(item.getMessageId()).getStatus());
	}

	/** Gives the campaign an attendant of the master and the item a send time of now, so a reply opens a ticket. */
	private void comAtendente(Marketing m, MarketingItem item) {
		// Reuses the master's attendant when one exists. Otherwise it saves a new active, online
		// attendant.
		WhatsAppAtendente atendente = atendenteService.getAtendente(eu);
		if (atendente == null) {
			atendente = new WhatsAppAtendente();
			atendente.setEstruturaUsuario(eu);
			atendente.setAtivo(true);
			atendente.setOnline(true);
			atendente.setPrioritario(false);
			atendente.setRecebeAutomatico(false);
			atendente = atendenteService.save(atendente);
		}
		// Reloaded by id so the save carries the stored row, not the object returned at creation.
		Marketing salva = marketingService.getById(m.getId());
		salva.setAtendente(atendente);
		marketingService.save(salva);
		// Sets the item's send time to now.
		item.setDataHoraEnvio(LocalDateTime.now());
		marketingService.saveItem(item);
	}

	private WhatsAppConta novaConta(boolean oficial, boolean ativa) {
		WhatsAppConta wc = new WhatsAppConta();
		wc.setEstrutura(estruturaUsuarioService.getById(1L).getEstrutura());
		// The suffix ranges from 10000000 to 99999998, because (int)(Math.random()*89999999) gives
		// 0 to 89999998, so the number is always 55119 followed by eight digits.
		wc.setNumero("55119" + (10000000 + (int) (Math.random() * 89999999)));
		// The nanoTime suffix gives each account its own id at the messaging service.
		wc.setMooseId("mkt-" + System.nanoTime());
		wc.setAtivo(ativa);
		// ativa drives both ativo and marketing, so an inactive account is also left out of
		// marketing.
		wc.setMarketing(ativa);
		wc.setAtendimento(true);
		wc.setApiOficial(oficial);
		wc.setFornecedor(WhatsAppFornecedorEnum.MOORSE);
		wc = contaService.save(wc);
		contasCriadas.add(wc);
		return wc;
	}

	/** A campaign saved as the form saves it, with a #numero/#nome list. */
	private Marketing campanha(WhatsAppConta wc, String mensagem, String[]... linhas) throws Exception {
		// Row 0 is the #numero/#nome header, and the given rows are copied in after it.
		String[][] rows = new String[linhas.length + 1][];
		rows[0] = new String[] { "#numero", "#nome" };
		System.arraycopy(linhas, 0, rows, 1, linhas.length);
		return campanha(wc, mensagem, AreaTestSupport.xlsx(rows));
	}

	/** The same with a spreadsheet of its own. */
	private Marketing campanha(WhatsAppConta wc, String mensagem, byte[] planilha) throws Exception {
		Marketing m = new Marketing();
		m.setNomeCampanha("Campanha " + System.nanoTime());
		m.setDataHoraCriacao(LocalDateTime.now());
		m.setEstruturaUsuario(eu);
		m.setStatus(MarketingStatus.EM_CRIACAO);
		m.setTipo(MarketingTipo.WHATSAPP);
		m.setMensagem(mensagem);
		m.setFilename("lista.xlsx");
		m.setIntervalo(60);
		m.setWhatsappConta(wc);
		return marketingService.salvarCampanha(eu, m, new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream(planilha));
	}

	/**
	 * Looks the campaign up by its unique name, then loads it through the service.
	 */
	private Marketing porNome(String nome) {
		Long id = jdbc.queryForObject("select id from marketing where nome_campanha=?", Long.class, nome);
		return marketingService.getById(id);
	}

	@SuppressWarnings("unchecked")
	private Grid<Marketing> grid() {
		// _get fails unless exactly one Grid is on the screen. The raw Grid.class makes the cast
		// unchecked.
		return _get(Grid.class);
	}

	/** Estrutura migration: a fatura is copied even when the destination holds the marker of an id it prefixes. */
	@Test
	void migracaoCopiaFaturaComIdPrefixoDeOutroMigrado() {
		long n = System.nanoTime();
		// Each insert gets a generated CNPJ with valid check digits. The name gets a nanoTime
		// suffix so getByNome finds this estrutura.
		jdbc.update("insert into estrutura (ativo, cpf_cnpj, nome, razao_social, estrutura_tipo_id) values (1, ?, ?, ?, 1)",
				AreaTestSupport.cnpj(), "origem" + n, "ORIGEM " + n);
		Estrutura origem = estruturaService.getByNome("origem" + n);
		// Adds a master user to the new estrutura, which is then linked to it below, so
		// getMasterEstrutura can return the origin's master.
		jdbc.update("insert into usuario (confirmado, email, login, master, nome, perfil, sessao_unica, senha, tema, notificacao_na_view, data_cadastro, tags) "
				+ "values (1, ?, ?, 1, 'Master', 'COMERCIAL', 0, 'x', 'DARK', 1, '2026-01-01', '')", "o" + n + "@example.com", "master@origem" + n);
		jdbc.update("insert into estrutura_usuario (ativo, rules, estrutura_id, usuario_id) select 1, '', ?, id from usuario where login=?",
				origem.getId(), "master@origem" + n);
		AnaliseFatura fo = new AnaliseFatura();
		fo.setEstruturaUsuario(estruturaUsuarioService.getMasterEstrutura(origem));
		fo.setDataHoraImportacao(LocalDateTime.now());
		fo = analiseFaturaService.save(fo);
		AnaliseFatura outra = new AnaliseFatura();
		outra.setEstruturaUsuario(eu);
		outra.setDataHoraImportacao(LocalDateTime.now());
		// A marker that only begins with the copied fatura's marker. For fatura id 42 it reads
		// Migrado: 420, which starts with Migrado: 42.
		outra.setObservacao("Migrado: " + fo.getId() + "0");
		analiseFaturaService.save(outra);
		try {
			migracaoEstruturaService.doMigracao(origem, eu.getEstrutura(), null, "FATURAS", null, false);
			// Exactly one fatura marked with the exact origin id must exist, so the longer marker
			// must not count as that fatura already migrated.
			assertEquals(1, jdbc.queryForObject("select count(*) from analise_fatura where observacao=?", Integer.class, "Migrado: " + fo.getId()));
		} finally {
			// The LIKE pattern removes the copy and the prefixed marker row together with the
			// origin fatura.
			jdbc.update("delete from analise_fatura where id=? or observacao like ?", fo.getId(), "Migrado: " + fo.getId() + "%");
		}
	}

	private void selecionar(Grid<Marketing> grid, Marketing m) {
		// Every row is fetched from 0 to the grid size and matched by id, because m was loaded
		// apart from the grid's own instances.
		Marketing row = GridKt._fetch(grid, 0, GridKt._size(grid)).stream().filter(x -> x.getId().equals(m.getId())).findFirst()
				.orElseThrow(() -> new AssertionError("campaign not in the list"));
		// Clearing first leaves only this campaign selected.
		grid.deselectAll();
		grid.select(row);
	}

	@SuppressWarnings("unchecked")
	private void selecionarConta(ComboBox<?> cb) {
		ComboBox<WhatsAppConta> combo = (ComboBox<WhatsAppConta>) cb;
		// The value is taken from the combo's own items, matched by id, so it is an instance the
		// combo holds.
		combo.setValue(combo.getListDataView().getItems().filter(c -> c.getId().equals(conta.getId())).findFirst().orElseThrow());
	}

	private void confirmar() {
		// Picks the last Confirmar button, the one most recently added to the screen.
		_click(_find(Button.class, s -> s.withText("Confirmar")).stream().reduce((a, b) -> b).orElseThrow());
	}

	private Button deleteButton() {
		// The delete button is found by its title attribute Excluir, not by its text.
		return _find(Button.class).stream().filter(b -> "Excluir".equals(b.getElement().getAttribute("title"))).findFirst()
				.orElseThrow();
	}
}
