/*
 * Holds six independent tests that set up data through services, repositories or SQL, drive
 * screens with Karibu and check the results through jdbc or storage. Most of them sign in with
 * loginMaster; the subscription test creates its own user and adds that user's login to a
 * configuration value, which it restores afterwards. textoOuDica finds a button by its text or its
 * tooltip. discadora sends a JSON body through FilterMain and returns the response text. chamada
 * builds an unsaved call record.
 */
package br.com.quabedex.app.features.trescx;

import static br.com.quabedex.app.features.cliente.ClienteTests.button;
import static br.com.quabedex.app.features.marketing.AreaTestSupport.cnpj;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.AudioPlayer;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.view.ClienteView;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormView;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.producaopainel.ProducaoFixture;
import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.views.cadastro.ProducaoColunaView;
import br.com.quabedex.app.features.producaopainel.views.cadastro.ProducaoEtapaView;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.combobox.ComboBox;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.analisefatura.AnaliseFaturaItensView;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaService;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.NumberField;
import org.vaadin.crudui.crud.impl.GridCrud;
import java.io.ByteArrayInputStream;
import br.com.quabedex.app.features.materialapoio.service.MaterialApoioService;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaFatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaTipoEnum;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaService;
import br.com.quabedex.app.features.cobranca.service.CobrancaFaturaService;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import java.math.BigDecimal;
import java.time.LocalDate;
import br.com.quabedex.app.features.cobranca.model.ProprietarioEnum;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioSenhaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.trescx.model.TrescxChamada;
import br.com.quabedex.app.features.trescx.repository.TrescxChamadaRepository;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Remaining jobs: the 3CX recordings dialog (marketing 12), the phone-dialer integration (marketing 13),
 * the support-material profile rule (marketing 18), the production panel columns (producao 8), the
 * invoice-analysis row actions (cobranca 3-6) and the subscription "Alterar" (cobranca 12).
 */
class JobsRestantesTest extends KaribuTest {

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private FilterMain filterMain;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private TrescxChamadaRepository chamadaRepository;

	@Test
	@SuppressWarnings("unchecked")
	void gravacoesDoClienteListamAChamadaGravadaETocamAUrlAssinada() {
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		String doc = cnpj();
		Cliente c = new Cliente();
		c.setCpfCnpj(doc);
		c.setNome("EMPRESA " + doc);
		c.setTags("");
		clienteService.salvar(c, eu, new HashSet<>());
		// The value returned by the upload is the storage key that the call row keeps as its
		// recording.
		String hash = StorageUtil.uploadObjectByteArray("gravacao" + System.nanoTime() + ".wav", new byte[] { 1, 2, 3 });
		// Two calls for the same document, only one of them with a recording, so the dialog's
		// filtering can be seen.
		chamadaRepository.save(chamada(eu, doc, hash));
		chamadaRepository.save(chamada(eu, doc, null));

		loginMaster();
		UI.getCurrent().navigate(ClienteView.class);
		// The Cpf/Cnpj filter is a ListField wrapping a multi-select combo; the document is added
		// as an item first, so the value set next is one of its choices.
		MultiSelectComboBox<String> inner = _get(_get(ListField.class, s -> s.withLabel("Cpf/Cnpj")), MultiSelectComboBox.class);
		inner.setItems(doc);
		inner.setValue(Set.of(doc));
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		Grid<ClienteDTO> clientes = _get(Grid.class);
		// Opens the client's form through the "options" cell of the first result row.
		_click(button(GridKt._getCellComponent(clientes, 0, "options"), "Editar cliente"));
		_click(button(_get(ClienteFormView.class), "(3CX)GRAVAÇÕES DA ATIVIDADE"));

		TrescxGravacaoView dialog = _get(TrescxGravacaoView.class);
		Grid<TrescxChamada> grid = _get(dialog, Grid.class);
		// The call without a recording hash is not listed.
		assertEquals(1, GridKt._size(grid), "only the recorded call is listed");
		assertEquals(hash, GridKt._get(grid, 0).getHashGravacao());
		// The first column's renderer builds the play button for a row; calling it directly gives
		// a button for row 0 that can be clicked.
		ComponentRenderer<Button, TrescxChamada> ouvir = (ComponentRenderer<Button, TrescxChamada>) grid.getColumns().get(0).getRenderer();
		_click(ouvir.createComponent(GridKt._get(grid, 0)));
		String src = _get(AudioPlayer.class).getElement().getAttribute("src");
		// The player's source must contain the recording's key.
		assertTrue(src != null && src.contains(hash), src);
	}

	@Test
	void centralTelefonicaCriaOClienteDoCnpjDesconhecidoERecusaTokenInvalido() throws Exception {
		// The integration token of structure 1 is read from its complement row.
		String token = jdbc.queryForObject("select token_integration from estrutura_complemento where estrutura_id=1", String.class);
		String doc = cnpj();
		JSONObject body = new JSONObject().put("token", token).put("atendente", "2005").put("cpfCnpj", doc);
		JSONObject resp = new JSONObject(discadora(body.toString()));
		assertTrue(resp.getBoolean("success"), resp.toString());
		// Sending an unknown document must create exactly one client for that document in
		// structure 1.
		assertEquals(1, jdbc.queryForObject("select count(*) from cliente where cpf_cnpj=? and estrutura_id=1", Integer.class, doc));

		// put changes the same JSON object, so the second call differs only in its random token.
		resp = new JSONObject(discadora(body.put("token", "x" + System.nanoTime()).toString()));
		assertEquals("Token Inválido", resp.getString("erro"));
		// An empty body gets a response whose text names the integration instead of a JSON answer.
		assertTrue(discadora("").contains("Integração Central Telefônica"));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void colunaDoPainelRecebeEtapaPelaTela() {
		ProducaoFixture f = new ProducaoFixture(ctx).acme().cadastros();
		ProducaoPainel painel = f.painel("Colunas " + f.sufixo, false);
		PedidoEtapa nova = ctx.getBean(PedidoEtapaService.class).getAndCreate(f.estrutura, "Etapa2 " + f.sufixo, f.origem,
				PedidoTipoEnum.COMERCIAL);
		loginMaster();
		UI.getCurrent().navigate("painel-producao/cadastro");
		Grid<ProducaoPainel> paineis = _get(Grid.class);
		// Picks the fixture's panel out of all grid rows by id, since other panels may exist.
		ProducaoPainel linha = GridKt._findAll(paineis).stream().filter(p -> p.getId().equals(painel.getId())).findFirst().orElseThrow();
		// The first column renders the row's option buttons; the edit button is taken from that
		// rendered component.
		Component opcoes = ((ComponentRenderer) paineis.getColumns().get(0).getRenderer()).createComponent(linha);
		_click(button(opcoes, "Editar colunas(etapas)"));

		ProducaoColunaView colunas = _get(ProducaoColunaView.class);
		Grid<ProducaoColunas> gridColunas = _get(colunas, Grid.class);
		// The new panel starts with a single column named "Coluna".
		assertEquals("Coluna", GridKt._get(gridColunas, 0).getNome());
		gridColunas.select(GridKt._get(gridColunas, 0));
		// A type has to be chosen before the "Etapa" button opens the etapa dialog.
		_setValue(_get(colunas, ComboBox.class, s -> s.withLabel("Selecione Tipo")), PedidoTipoEnum.COMERCIAL);
		_click(_get(colunas, Button.class, s -> s.withText("Etapa")));
		ProducaoEtapaView etapas = _get(ProducaoEtapaView.class);
		_setValue(_get(etapas, ComboBox.class, s -> s.withLabel("Etapa Pedido")), nova);
		_click(button(etapas, "Adicionar etapa"));

		// After adding, the etapa grid has two rows, and the join table holds exactly one link
		// from this column to the new etapa.
		assertEquals(2, GridKt._size(_get(etapas, Grid.class)));
		assertEquals(1, jdbc.queryForObject("select count(*) from producao_pedido_etapa where producao_colunas_id=? and pedido_etapa_id=?",
				Integer.class, GridKt._get(gridColunas, 0).getId(), nova.getId()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void analiseDeFaturaListaReprocessaMostraItensEExclui() throws Exception {
		String doc = cnpj();
		// The text mimics an invoice; the nanoTime part of the automatic-debit id keeps it unique
		// between runs, and it is encoded as ISO-8859-1 for the accented words.
		String txt = "CLIENTE TESTE - " + doc + "\nFatura de servicos\nVencimento: 10/01/2027\nValor: R$ 150,00\n"
				+ "Linha 11 98888-7777\nLinha 11 97777-6666\nIdentificação para débito automático " + System.nanoTime() % 1_000_000_000L
				+ "\ndetalhe 0\ndetalhe 1\ndetalhe 2\ndetalhe 3\ndetalhe 4\ndetalhe 5\n";
		AnaliseFatura af = ctx.getBean(AnaliseFaturaService.class).upload(estruturaUsuarioService.getById(1L),
				new ByteArrayInputStream(txt.getBytes(StandardCharsets.ISO_8859_1)), "jobs.txt");
		// Forces the error status so the reprocess action starts from a failed analysis.
		jdbc.update("update analise_fatura set status_analise='ERRO', observacao='falhou' where id=?", af.getId());
		// Adds one item row directly, which the items dialog must then list.
		jdbc.update("insert into analise_fatura_item (analise_fatura_id, numero, tem_consumo) values (?, '11988887777', 0)", af.getId());

		loginMaster();
		UI.getCurrent().navigate("analise-fatura");
		_setValue(_get(NumberField.class, s -> s.withLabel("Id Fatura")), af.getId().doubleValue());
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		GridCrud<Object> crud = _get(GridCrud.class);
		assertEquals(1, GridKt._size(crud.getGrid()));
		// A selected row is needed for the row actions that follow.
		crud.getGrid().select(GridKt._get(crud.getGrid(), 0));

		// button searches the whole UI here, because these actions are not inside the grid.
		_click(button(UI.getCurrent(), "Visualizar itens da fatura(Linhas)"));
		AnaliseFaturaItensView itens = _get(AnaliseFaturaItensView.class);
		assertEquals(1, GridKt._size(_get(itens, Grid.class)));
		itens.close();

		_click(button(UI.getCurrent(), "Reprocessar fatura"));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// Reprocessing, once confirmed, puts the analysis back to AGUARDANDO.
		assertEquals("AGUARDANDO", jdbc.queryForObject("select status_analise from analise_fatura where id=?", String.class, af.getId()));

		// The row is selected again before the delete button is used.
		crud.getGrid().select(GridKt._get(crud.getGrid(), 0));
		_click(crud.getDeleteButton());
		// reduce keeps the last opened dialog, which is the delete confirmation just shown.
		Dialog confirmacao = _find(Dialog.class).stream().filter(d -> d.isOpened()).reduce((a, b) -> b).orElseThrow();
		// Clicks the first button whose text does not start with "cancel", that is the confirm
		// button.
		_click(_find(confirmacao, Button.class).stream().filter(b -> !b.getText().toLowerCase().startsWith("cancel")).findFirst()
				.orElseThrow());
		assertEquals(0, jdbc.queryForObject("select count(*) from analise_fatura where id=?", Integer.class, af.getId()));
		// Deleting the analysis also removes the original file from storage.
		assertFalse(StorageUtil.haveObject(af.getHashArquivoOriginal()), "original file removed from storage");
	}

	@Test
	void materialRestritoAOutroPerfilSomeParaComercialMasNaoParaProprietario() {
		long n = System.nanoTime();
		// The user is inserted with plain SQL with the COMERCIAL profile; the nanoTime value n
		// keeps login and email unique.
		jdbc.update("insert into usuario (confirmado, email, login, master, nome, perfil, sessao_unica, senha, tema, notificacao_na_view, data_cadastro, tags) "
				+ "values (1, ?, ?, 0, 'Comercial', 'COMERCIAL', 0, 'x', 'DARK', 1, '2026-01-01', '')", "m" + n + "@example.com", "m" + n + "@acme");
		Long usuarioId = jdbc.queryForObject("select id from usuario where login=?", Long.class, "m" + n + "@acme");
		jdbc.update("insert into estrutura_usuario (ativo, rules, estrutura_id, usuario_id) values (1, '', 1, ?)", usuarioId);
		EstruturaUsuario comercial = estruturaUsuarioService
				.getById(jdbc.queryForObject("select id from estrutura_usuario where usuario_id=?", Long.class, usuarioId));
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		MaterialApoioService service = ctx.getBean(MaterialApoioService.class);
		String nome = "apoio" + n;
		// Three materials share the name prefix: no profile restriction, ADMINISTRATIVO and
		// COMERCIAL, and ADMINISTRATIVO only.
		service.upload(master, nome + "-todos.pdf", "todos", "", new ByteArrayInputStream(new byte[] { 1 }));
		service.upload(master, nome + "-comercial.pdf", "comercial", "ADMINISTRATIVO,COMERCIAL", new ByteArrayInputStream(new byte[] { 2 }));
		service.upload(master, nome + "-adm.pdf", "adm", "ADMINISTRATIVO", new ByteArrayInputStream(new byte[] { 3 }));

		// The commercial user sees the unrestricted and the COMERCIAL material only; the nome
		// filter limits results to this run's files.
		List<String> vistos = service.getByEstruturaAndNome(comercial, nome, null).stream().map(m -> m.getNomeArquivo()).sorted().toList();
		assertEquals(List.of(nome + "-comercial.pdf", nome + "-todos.pdf"), vistos);
		assertEquals(2, service.countByEstruturaAndNome(comercial, nome));
		// The master user counts all three, including the ADMINISTRATIVO-only file.
		assertEquals(3, service.countByEstruturaAndNome(master, nome));
	}

	@Test
	@SuppressWarnings("unchecked")
	void alterarFaturaPixMudaValorEVencimento() {
		// The configuration value is saved here and written back in the finally block.
		String original = jdbc.queryForObject("select valor from configurations where configuracao='LOGINS_ACESSO_ASSINATURAS'", String.class);
		String nomeUsuario = "alfredo" + System.nanoTime();
		UsuarioDTO dto = new UsuarioDTO();
		dto.setNome(nomeUsuario);
		dto.setLogin(nomeUsuario);
		dto.setEmail(nomeUsuario + "@teste.example");
		dto.setPerfil(UsuarioPerfilEnum.ADMINISTRATIVO);
		dto.setAtivo(true);
		dto.setRules("ASSINATURA_VIEW");
		UsuarioService usuarioService = ctx.getBean(UsuarioService.class);
		dto = usuarioService.saveAndCreate(dto, estruturaUsuarioService.getById(1L).getEstrutura());
		// Sets a known password so the test can sign in as the new user below.
		ctx.getBean(UsuarioSenhaService.class).atualizarSenha(usuarioService.getById(dto.getId()).get(), "Verde#2024x");
		// The login is read back from the stored user, and that value is used to sign in.
		String login = usuarioService.getById(dto.getId()).get().getLogin();
		// Appends the new login to the comma-separated list in LOGINS_ACESSO_ASSINATURAS.
		jdbc.update("update configurations set valor=? where configuracao='LOGINS_ACESSO_ASSINATURAS'", original + "," + login);
		try {
			String nome = "Alterar " + System.nanoTime();
			CobrancaAssinatura ca = new CobrancaAssinatura();
			ca.setNome(nome);
			ca.setCpfCnpj(cnpj());
			ca.setListaEmail("alterar" + System.nanoTime() + "@cliente.example");
			ca.setCelular("11988887777");
			ca.setCep("01310100");
			ca.setLogradouro("Avenida Paulista");
			ca.setNumero("1000");
			ca.setBairro("Bela Vista");
			ca.setCidade("São Paulo");
			ca.setEstado("SP");
			ca.setVendedor("Vendedor");
			ca.setTipo(CobrancaTipoEnum.PIX);
			ca.setAtivo(true);
			ca.setProprietario(ProprietarioEnum.RICARDO);
			ca.setValorMensal(new BigDecimal("80.00"));
			ca.setPeriodoCobrancaMeses(1);
			ca.setProximoVencimento(LocalDate.now().plusMonths(1));
			ca.setDataCriacao(LocalDate.now());
			ca.setNroUsuarios(0);
			ca.setNroLoginsOperadora(0);
			ca.setNroWhatsapp(0);
			ca.setNroRamais(0);
			ca.setNroLeads(0);
			ca = ctx.getBean(CobrancaAssinaturaService.class).save(ca);
			// Creates a separate PIX invoice of 80.00 due in 5 days; the test then changes its
			// value and due date on screen.
			CobrancaFatura cf = ctx.getBean(CobrancaFaturaService.class).criarFaturaAvulsa(ca, new BigDecimal("80.00"),
					CobrancaTipoEnum.PIX, LocalDate.now().plusDays(5), "teste");

			login(login, "Verde#2024x", "");
			UI.getCurrent().navigate("assinatura");
			// Filters subscriptions by the unique name, so the grid's first row is this
			// subscription.
			_setValue(_get(TextField.class, s -> s.withLabel("Nome")), nome);
			_click(textoOuDica(UI.getCurrent(), "Pesquisar"));
			Grid<CobrancaAssinatura> assinaturas = ((GridCrud<CobrancaAssinatura>) _get(GridCrud.class)).getGrid();
			assinaturas.select(GridKt._get(assinaturas, 0));
			_click(textoOuDica(UI.getCurrent(), "Faturas"));
			// Picks the invoice grid by its bean type, since other grids are on the page.
			Grid<CobrancaFatura> faturas = _get(Grid.class, s -> s.withPredicate(g -> CobrancaFatura.class.equals(g.getBeanType())));
			faturas.select(GridKt._get(faturas, 0));
			_click(textoOuDica(UI.getCurrent(), "Alterar"));
			LocalDate novoVencimento = LocalDate.now().plusDays(12);
			_setValue(_get(NumberField.class, s -> s.withLabel("Valor Fatura")), 95d);
			_setValue(_get(DatePicker.class, s -> s.withLabel("Vencimento")), novoVencimento);
			_setValue(_get(TextArea.class, s -> s.withLabel("Justificativa")), "desconto revisto");
			_click(textoOuDica(UI.getCurrent(), "Alterar Fatura"));

			// compareTo ignores scale, so 95 and 95.00 count as equal where equals would not.
			assertEquals(0, new BigDecimal("95.00").compareTo(jdbc.queryForObject("select valor from cobranca_fatura where id=?",
					BigDecimal.class, cf.getId())));
			assertEquals(novoVencimento, jdbc.queryForObject("select data_vencimento from cobranca_fatura where id=?", LocalDate.class, cf.getId()));
		} finally {
			jdbc.update("update configurations set valor=? where configuracao='LOGINS_ACESSO_ASSINATURAS'", original);
		}
	}

	/**
	 * Matches a button whose text equals the given string or whose tooltip, if any, does.
	 */
	private static Button textoOuDica(Component parent, String textOrTooltip) {
		return _get(parent, Button.class, s -> s.withPredicate(b -> textOrTooltip.equals(b.getText())
				|| (b.getTooltip() != null && textOrTooltip.equals(b.getTooltip().getText()))));
	}

	/**
	 * Builds a POST to the central phone integration path with a JSON body and runs it through
	 * FilterMain with a chain that does nothing. The returned text is therefore only what the
	 * filter wrote itself, decoded as UTF-8.
	 */
	private String discadora(String json) throws Exception {
		MockHttpServletRequest r = new MockHttpServletRequest("POST", "/integracao-central-telefonica");
		r.setServerName("localhost");
		r.setServerPort(8080);
		r.addHeader("Host", "localhost:8080");
		r.setContentType("application/json");
		r.setContent(json.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse res = new MockHttpServletResponse();
		filterMain.doFilter(r, res, (a, b) -> {
		});
		return new String(res.getContentAsByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Builds a call record for the user and document with a fixed extension and destination; a
	 * null hash means the call has no recording. It is not saved here.
	 */
	private TrescxChamada chamada(EstruturaUsuario eu, String doc, String hash) {
		TrescxChamada t = new TrescxChamada();
		t.setEstruturaUsuario(eu);
		t.setRamal("300");
		t.setDestino("11999990000");
		t.setCpfCnpj(doc);
		t.setHashGravacao(hash);
		t.setDataHora(LocalDateTime.now());
		return t;
	}
}
