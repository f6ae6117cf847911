/*
 * Runs the rest of the activity feature end to end. Karibu drives the CRUD screens for categories,
 * sub-categories, tags and stage groups, and SQL checks what they saved. The item and notification
 * dialogs open from an AtividadeView taken from the Spring context. The activity export is
 * compared with the stored template. The movement integration endpoint is called through
 * FilterMain with JSON bodies. Names carry a System.nanoTime() suffix, so runs against the same
 * database don't match rows from earlier runs. Each test that opens a view logs in as master
 * first.
 */
package br.com.quabedex.app.features.pedido;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.model.PedidoTagsCategoria;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeItemView;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeNotificationView;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeView;
import br.com.quabedex.app.features.pedido.view.atividade.PainelAtividadesView;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.repository.ProdutoCategoriaRepository;
import br.com.quabedex.app.features.produto.repository.ProdutoRepository;
import br.com.quabedex.app.features.storage.StorageUtil;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.timepicker.TimePicker;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The remaining activity jobs: items (9), notifications (14), exports (6), stage groups (21),
 * tags (22), categories (23) and the movement export API (31).
 */
class PedidoJobsRestantesTest extends KaribuTest {

	/**
	 * Text layout for the movement API's dataHoraInicioCarga and dataHoraFimCarga fields: date and
	 * 24-hour time, separated by a space.
	 */
	private static final DateTimeFormatter US = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	@Autowired
	private FilterMain filterMain;
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private PedidoOrigemService pedidoOrigemService;
	@Autowired
	private PedidoTagsService pedidoTagsService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private ProdutoRepository produtoRepository;
	@Autowired
	private ProdutoCategoriaRepository produtoCategoriaRepository;
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * Reloaded on every call rather than cached, so each use sees the current database state.
	 */
	private EstruturaUsuario master() {
		return estruturaUsuarioService.getById(1L);
	}

	/**
	 * Takes the last Dialog in the lookup result as the one just opened; throws
	 * IndexOutOfBoundsException if no dialog is open.
	 */
	private Dialog ultimoDialog() {
		List<Dialog> dialogs = _find(Dialog.class);
		return dialogs.get(dialogs.size() - 1);
	}

	/**
	 * Shared by the category and sub-category screens: it opens the add form of the route's
	 * GridCrud, types the name, ticks Ativo and saves.
	 */
	private void adicionarNome(String route, String nome) {
		UI.getCurrent().navigate(route);
		// _get(GridCrud.class) returns the raw type, so the cast is needed to call getAddButton.
		_click(((GridCrud<?>) _get(GridCrud.class)).getAddButton());
		Dialog form = ultimoDialog();
		_setValue(_get(form, TextField.class, s -> s.withLabel("Nome")), nome);
		_setValue(_get(form, Checkbox.class, s -> s.withLabel("Ativo")), true);
		_click(_get(form, Button.class, s -> s.withText("Salvar")));
	}

	@Test
	void categoryAndSubCategoryScreensAddActiveRows() {
		// The unique name lets each queryForList below return exactly the one row this test saved.
		String nome = "CAT " + System.nanoTime();
		loginMaster();
		adicionarNome("cadastro-pedido-categoria", nome);
		// List.of(true) asserts one row, active, in estrutura 1.
		assertEquals(List.of(true), jdbc.queryForList(
				"select ativo from pedido_categoria where nome=? and estrutura_id=1", Boolean.class, nome));
		// Reuses the same name on the sub-category screen; pedido_sub_categoria is a separate
		// table, so it does not clash with the category row.
		adicionarNome("cadastro-sub-pedido-categoria", nome);
		assertEquals(List.of(true), jdbc.queryForList(
				"select ativo from pedido_sub_categoria where nome=? and estrutura_id=1", Boolean.class, nome));
	}

	@SuppressWarnings("unchecked")
	@Test
	void tagScreenAddsANormalizedTagInItsCategory() {
		// The category is saved through the service, so the form's combo has a known entry to
		// pick.
		PedidoTagsCategoria cat = new PedidoTagsCategoria();
		cat.setNome("TCAT " + System.nanoTime());
		cat.setAtivo(true);
		cat.setEstrutura(master().getEstrutura());
		cat = pedidoTagsService.save(cat);
		loginMaster();
		UI.getCurrent().navigate("atividade-tag-cadastro");
		_click(((GridCrud<?>) _get(GridCrud.class)).getAddButton());
		Dialog form = ultimoDialog();
		String tag = "tagtela" + System.nanoTime();
		_setValue(_get(form, TextField.class, s -> s.withLabel("Tag")), tag);
		// Captured in a local because cat is reassigned and cannot be used inside the lambda
		// below.
		Long catId = cat.getId();
		ComboBox<PedidoTagsCategoria> cb = _get(form, ComboBox.class, s -> s.withLabel("categoria"));
		// Picks the entry whose id equals catId from getCategoria for the master's estrutura;
		// orElseThrow fails if the new category is not listed.
		_setValue(cb, pedidoTagsService.getCategoria(master().getEstrutura()).stream()
				.filter(c -> c.getId().equals(catId)).findFirst().orElseThrow());
		_click(_get(form, Button.class, s -> s.withText("Salvar")));
		// Matches the tag as a substring, so extra characters stored around the typed text still
		// match; List.of(catId) requires exactly one such tag, linked to the chosen category.
		assertEquals(List.of(catId), jdbc.queryForList(
				"select pedido_tags_categoria_id from pedido_tags where estrutura_id=1 and tag like ?", Long.class,
				"%" + tag + "%"));
	}

	@SuppressWarnings("unchecked")
	@Test
	void stageGroupScreenSavesTheGroupWithItsStages() {
		// Two fresh stages with unique names become the group's members.
		PedidoEtapa a = etapa("GA");
		PedidoEtapa b = etapa("GB");
		loginMaster();
		UI.getCurrent().navigate("atividade-etapas-grupo");
		// The new-group button is matched by its tooltip text, since the lookup has no id or
		// caption to use.
		_click(_find(Button.class).stream()
				.filter(bt -> bt.getTooltip() != null && "Criar Novo Grupo".equals(bt.getTooltip().getText()))
				.findFirst().orElseThrow());
		Dialog d = ultimoDialog();
		String nome = "GRUPO " + System.nanoTime();
		_setValue(_get(d, TextField.class, s -> s.withLabel("Nome")), nome);
		MultiComboBox<PedidoEtapa> cb = _get(d, MultiComboBox.class, s -> s.withLabel("Etapas"));
		// Sets both stages at once on the multi-select; a Set carries no order.
		cb.setValue(Set.of(a, b));
		_click(_get(d, Button.class, s -> s.withText("Salvar")));
		// Items are read ordered by stage id, so the check does not depend on insert order; a's id
		// is expected first because a is created before b.
		assertEquals(List.of(a.getId(), b.getId()), jdbc.queryForList(
				"select i.pedido_etapa_id from pedido_etapa_grupo g join pedido_etapa_grupo_item i on i.pedido_etapa_grupo_id=g.id"
						+ " where g.nome=? and g.estrutura_id=1 order by i.pedido_etapa_id", Long.class, nome));
	}

	/**
	 * Creates, or finds, a COMERCIAL stage under the master's activity origin, with a unique name
	 * built from the prefix and nanoTime.
	 */
	private PedidoEtapa etapa(String prefixo) {
		return pedidoEtapaService.getAndCreate(master().getEstrutura(), prefixo + " " + System.nanoTime(),
				pedidoOrigemService.getOrigemAtividade(master().getEstrutura()), PedidoTipoEnum.COMERCIAL);
	}

	@Test
	void movementApiExportsTheStatusRowsOfTheWindowAndCapsItsSpan() throws Exception {
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master(), null, null);
		LocalDateTime agora = LocalDateTime.now();
		// Window from 60 minutes ago to 1 minute ahead, 61 minutes in all, which covers the status
		// row of the activity just created.
		String body = "{\"token\":\"token-integracao-acme\",\"dataHoraInicioCarga\":\"" + agora.minusMinutes(60).format(US)
				+ "\",\"dataHoraFimCarga\":\"" + agora.plusMinutes(1).format(US) + "\"}";
		JSONArray arr = new JSONArray(PedidoTestData.send(filterMain, "POST", "/pedido-movimentacao-integration", null, body)
				.getContentAsString());
		boolean achou = false;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject j = arr.getJSONObject(i);
			// The number is compared through String.valueOf because the JSON value may arrive as a
			// number or as a string.
			if (p.getNumero().equals(String.valueOf(j.get("numeroAtividade")))) {
				achou = true;
				assertEquals(p.getPedidoEtapa().getId().longValue(), j.getLong("etapaId"));
				assertEquals(1L, j.getLong("estruturaId"));
			}
		}
		assertTrue(achou, "the new activity's status row is exported");

		// The 120-minute window is expected to be rejected with success false only when the test
		// runs from 05:00 up to 21:59; outside those hours the check is skipped.
		if (agora.getHour() >= 5 && agora.getHour() < 22) {
			String longo = "{\"token\":\"token-integracao-acme\",\"dataHoraInicioCarga\":\"" + agora.minusMinutes(120).format(US)
					+ "\",\"dataHoraFimCarga\":\"" + agora.format(US) + "\"}";
			JSONObject erro = new JSONObject(PedidoTestData.send(filterMain, "POST", "/pedido-movimentacao-integration",
					null, longo).getContentAsString());
			assertEquals(false, erro.getBoolean("success"));
		}
		// A wrong token is sent with only the start field; the reply must carry the error text
		// "Token Inválido".
		JSONObject semToken = new JSONObject(PedidoTestData.send(filterMain, "POST", "/pedido-movimentacao-integration",
				null, "{\"token\":\"errado\",\"dataHoraInicioCarga\":\"" + agora.format(US) + "\"}").getContentAsString());
		assertEquals("Token Inválido", semToken.getString("erro"));
	}

	@Test
	void itemsDialogSavesAnItemWithProductQuantityAndValue() {
		EstruturaUsuario master = master();
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		Produto produto = produto(master);
		loginMaster();
		// Opens the activity view with the new product as the only one offered.
		ctx.getBean(AtividadeView.class).create(pedidoService.getById(p.getId()), master, PedidoTipoEnum.COMERCIAL,
				List.of(produto));
		// The Produto button opens the AtividadeItemView that the lookups below are scoped to.
		_click(_get(Button.class, s -> s.withText("Produto")));
		AtividadeItemView iv = _get(AtividadeItemView.class);
		ComboBox<PedidoItemSolicitacao> sol = _get(iv, ComboBox.class, s -> s.withLabel("Solicitação"));
		// Uses whatever request type is first in the combo's data; the assertion does not check
		// it.
		_setValue(sol, sol.getListDataView().getItem(0));
		_setValue(_get(iv, ComboBox.class, s -> s.withLabel("Produto")), produto);
		_setValue(_get(iv, NumberField.class, s -> s.withLabel("Quantidade")), 2d);
		_setValue(_get(iv, NumberField.class, s -> s.withLabel("Valor Unitário")), 15d);
		_click(_get(iv, Button.class, s -> s.withText("Confirmar")));

		// concat_ws joins quantity, product id and the rounded unit value with '|', so 2 and 15
		// give "2|<id>|15"; rounding drops decimals such as 15.00.
		assertEquals(List.of("2|" + produto.getId() + "|15"), jdbc.queryForList(
				"select concat_ws('|', quantidade, produto_id, round(valor_unitario)) from pedido_item where pedido_id=?",
				String.class, p.getId()));
		// The success notice must appear among the notices gathered by PedidoTestData.avisos.
		assertTrue(PedidoTestData.avisos().contains("Item Salvo com sucesso"));
	}

	/**
	 * Saves a product with a new category and the master structure's type, so it is available to
	 * the item dialog.
	 */
	private Produto produto(EstruturaUsuario master) {
		Produto produto = new Produto();
		produto.setNome("PROD " + System.nanoTime());
		produto.setDescricao("teste");
		produto.setOrigem(ProdutoOrigem.NEOCRM);
		produto.setValor(BigDecimal.TEN);
		produto.setDescontoPrateleira(BigDecimal.ZERO);
		produto.setCompromissoMensal(true);
		produto.setSomaQuantidade(true);
		produto.setEstruturaTipo(master.getEstrutura().getEstruturaTipo());
		ProdutoCategoria categoria = new ProdutoCategoria();
		categoria.setNome("CAT " + System.nanoTime());
		produto.setCategoria(produtoCategoriaRepository.save(categoria));
		return produtoRepository.save(produto);
	}

	@Test
	void notificationOfTheActivityIsSavedAndListedWhenReopened() {
		EstruturaUsuario master = master();
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		loginMaster();
		ctx.getBean(AtividadeView.class).create(pedidoService.getById(p.getId()), master, PedidoTipoEnum.COMERCIAL);
		// The clock button is kept, because clicking it again later reopens the notification view.
		Button clock = _find(Button.class).stream().filter(b -> b.getTooltip() != null
				&& "Notificações da atividade(Agenda)".equals(b.getTooltip().getText())).findFirst().orElseThrow();
		_click(clock);
		AtividadeNotificationView nv = _get(AtividadeNotificationView.class);
		_click(_get(nv, Button.class, s -> s.withText("Adicionar Notificação")));
		_setValue(_get(nv, TimePicker.class, s -> s.withLabel("Hora")), LocalTime.of(10, 0));
		_setValue(_get(nv, TextField.class, s -> s.withLabel("Observação")), "ligar de volta");
		_click(_get(nv, Button.class, s -> s.withText("Salvar")));

		// Only hour and note were typed, so EMAIL and PROPRIETARIO_PEDIDO are the values stored by
		// default; notificada + 0 turns the flag into 0, and time_format gives "10:00".
		assertEquals(List.of("ligar de volta|10:00|EMAIL|PROPRIETARIO_PEDIDO|0"), jdbc.queryForList(
				"select concat_ws('|', observacao, time_format(hora, '%H:%i'), tipo, quem, notificada + 0)"
						+ " from pedido_notificacao where pedido_id=?", String.class, p.getId()));

		_click(clock);
		// Reopening adds another view, so the newest one is the last in the list.
		List<AtividadeNotificationView> abertas = _find(AtividadeNotificationView.class);
		AtividadeNotificationView reaberta = abertas.get(abertas.size() - 1);
		assertEquals("ligar de volta", _get(reaberta, TextField.class, s -> s.withLabel("Observação")).getValue());
		// The creator field must show the master's login, which is MASTER_LOGIN.
		assertEquals(MASTER_LOGIN, _get(reaberta, TextField.class, s -> s.withLabel("Usuário criou")).getValue());
	}

	@SuppressWarnings("unchecked")
	@Test
	void activityExportDownloadsTheTemplateWithTheSelectedRow() throws Exception {
		EstruturaUsuario master = master();
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		loginMaster();
		UI.getCurrent().navigate("painel-producao/pedido");
		// Same steps as a CNPJ search on the panel, so only p's row is listed.
		_get(ListField.class, spec -> spec.withId("filterCnpj")).setValue(Set.of(p.getCliente().getCpfCnpj()));
		_click(_get(Button.class, spec -> spec.withText("Pesquisar")));
		Grid<ProducaoPedidoDTO> grid = _get(_get(PainelAtividadesView.class), Grid.class);
		grid.select(GridKt._get(grid, 0));
		_click(_get(Button.class, spec -> spec.withId("btnExportarAtividades")));

		byte[] xlsx = DownloadKt._download(_get(Anchor.class, spec -> spec.withText("Exportacao Atividade.xlsx")));
		// The template is loaded from storage by name; its first row is the reference header.
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx));
				Workbook modelo = new XSSFWorkbook(StorageUtil.getObjectModelo("ExportacaoAtividades-v7.xlsx"))) {
			Sheet aba = wb.getSheet("Exportacao");
			Row cab = modelo.getSheet("Exportacao").getRow(0);
			// getLastCellNum is one past the last cell index, so c covers every header cell.
			for (int c = 0; c < cab.getLastCellNum(); c++) {
				assertEquals(cab.getCell(c).toString(), aba.getRow(0).getCell(c).toString());
			}
			// One data row after the header, and its first cell holds the activity number.
			assertEquals(1, aba.getLastRowNum());
			assertEquals(p.getNumero(), aba.getRow(1).getCell(0).toString());
		}
	}
}
