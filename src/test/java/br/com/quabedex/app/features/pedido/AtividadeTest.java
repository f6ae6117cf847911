/*
 * Exercises activities (pedidos) through their views and endpoints. The flows are: creating one
 * from the kanban dialog, bulk-changing the item stage, splitting ticked items into a new
 * activity, re-saving with a future return date, cancelling the archive confirmation, the public
 * proposal page served by FilterMain, and refusing a link to the activity's own number. Most tests
 * build their activity with PedidoTestData for structure-user 1, the master. The item and produto
 * helpers persist the fixtures those tests need, and ofPedido builds a query-by-example probe for
 * counting items. Results are checked through repositories, services and direct SQL.
 */
package br.com.quabedex.app.features.pedido;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaSenhasRepository;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.modeloproposta.model.ModeloProposta;
import br.com.quabedex.app.features.modeloproposta.repository.ModeloPropostaRepository;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.repository.PedidoItemRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoItemSolicitacaoRepository;
import br.com.quabedex.app.features.pedido.repository.PedidoRepository;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoVinculoService;
import br.com.quabedex.app.features.pedido.view.DialogVincularConsultoria;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeView;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.repository.ProdutoCategoriaRepository;
import br.com.quabedex.app.features.produto.repository.ProdutoRepository;
import br.com.quabedex.app.features.sistemasexternos.model.SistemasExternos;
import br.com.quabedex.app.features.sistemasexternos.repository.SistemasExternosRepository;

import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The activity dialog (jobs 8 and 10) and the proposal page (jobs 15 and 26): a new activity
 * created through the dialog gets its first status row and movement; "Desmembrar" moves ticked
 * items without item data to a new activity; the proposal page fills the model, also without an
 * observation, and answers an unknown id.
 */
class AtividadeTest extends KaribuTest {

	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private PedidoRepository pedidoRepository;
	@Autowired
	private PedidoItemRepository pedidoItemRepository;
	@Autowired
	private PedidoItemSolicitacaoRepository solicitacaoRepository;
	@Autowired
	private PedidoItemEtapaService pedidoItemEtapaService;
	@Autowired
	private ProdutoRepository produtoRepository;
	@Autowired
	private ProdutoCategoriaRepository produtoCategoriaRepository;
	@Autowired
	private ModeloPropostaRepository modeloPropostaRepository;
	@Autowired
	private FilterMain filterMain;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private PedidoVinculoService pedidoVinculoService;
	@Autowired
	private EstruturaSenhasService estruturaSenhasService;
	@Autowired
	private EstruturaSenhasRepository estruturaSenhasRepository;
	@Autowired
	private SistemasExternosRepository sistemasExternosRepository;

	@Test
	void newActivityFromTheDialogGetsItsFirstStatusAndMovement() {
		loginMaster();
		UI.getCurrent().navigate("kanban");
		// The create button is found by its tooltip text. Buttons without a tooltip are skipped
		// before getText is called.
		_click(_find(Button.class).stream()
				.filter(b -> b.getTooltip() != null && "Criar nova atividade".equals(b.getTooltip().getText()))
				.findFirst().orElseThrow());
		String cnpj = PedidoTestData.cnpj();
		// The field and the Criar button are looked up inside the AtividadeView, which keeps them
		// apart from same-named components elsewhere.
		_setValue(_get(_get(AtividadeView.class), TextField.class, spec -> spec.withLabel("CPF-CNPJ")), cnpj);
		_click(_get(_get(AtividadeView.class), Button.class, spec -> spec.withText("Criar")));

		// The activity is found through its client's document. The CNPJ is fresh, so
		// queryForObject sees exactly one row.
		Long id = jdbc.queryForObject("select p.id from pedido p join cliente c on c.id=p.cliente_id where c.cpf_cnpj=?",
				Long.class, cnpj);
		Pedido p = pedidoService.getById(id);
		assertEquals(PedidoTipoEnum.COMERCIAL, p.getPedidoTipo());
		assertEquals(id.toString(), p.getNumero());
		// Exactly one open status row, with data_hora_saiu null, must exist, and it must point at
		// the activity's current stage.
		assertEquals(List.of(p.getPedidoEtapa().getId()), jdbc.queryForList(
				"select pedido_etapa_id from pedido_status where pedido_id=? and data_hora_saiu is null", Long.class, id));
		assertEquals(1, jdbc.queryForObject(
				"select count(*) from pedido_movimentacao where pedido_id=? and descricao like '%Cadastro atividade%'",
				Integer.class, id));
	}

	/**
	 * Persists one item for the activity. Its stage comes from getAndCreate, named "ITEM TESTE",
	 * using the activity's origin. Its request type is the first active one of the structure type,
	 * and get(0) throws if there is none. The item has unit value 10, quantity 1, no discount and
	 * today's reference date.
	 */
	private PedidoItem item(Pedido p, Produto produto, EstruturaUsuario eu) {
		PedidoItem i = new PedidoItem();
		i.setPedido(p);
		i.setProduto(produto);
		i.setEstrutura(eu.getEstrutura());
		i.setPedidoItemEtapa(pedidoItemEtapaService.getAndCreate(eu.getEstrutura(), "ITEM TESTE", p.getPedidoOrigem()));
		i.setPedidoItemSolicitacao(solicitacaoRepository.findByEstruturaTipoAndAtivo(eu.getEstrutura().getEstruturaTipo(), true).get(0));
		i.setConsiderarProducao(true);
		i.setValorUnitario(BigDecimal.TEN);
		i.setQuantidade(1);
		i.setDescontoPorItem(BigDecimal.ZERO);
		i.setDataReferencia(LocalDate.now());
		return pedidoItemRepository.save(i);
	}

	/**
	 * Persists a product in the master's structure type with unique names for the product and its
	 * category. The category is saved first so the product refers to a stored row.
	 */
	private Produto produto(EstruturaUsuario master) {
		Produto produto = new Produto();
		produto.setNome("PROD " + System.nanoTime());
		produto.setDescricao("teste");
		produto.setOrigem(ProdutoOrigem.NEOCRM);
		produto.setValor(BigDecimal.TEN);
		produto.setDescontoPrateleira(BigDecimal.ZERO);
		produto.setCompromissoMensal(true);
		produto.setEstruturaTipo(master.getEstrutura().getEstruturaTipo());
		ProdutoCategoria categoria = new ProdutoCategoria();
		categoria.setNome("CAT " + System.nanoTime());
		produto.setCategoria(produtoCategoriaRepository.save(categoria));
		return produtoRepository.save(produto);
	}

	@Test
	void itemStageBulkChangeMovesTheItemsOfTheListedNumbers() {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		item(p, produto(master), master);
		// A uniquely named stage, so the assertion below cannot match a stage the item already
		// had.
		PedidoItemEtapa nova = pedidoItemEtapaService.getAndCreate(master.getEstrutura(), "ITEM BULK " + System.nanoTime(),
				p.getPedidoOrigem());

		loginMaster();
		UI.getCurrent().navigate("alterar-etapa-item");
		// One real number and one unknown entry, so both the success line and the not-found line
		// appear in the notices.
		_setValue(_get(TextArea.class, spec -> spec.withLabel("Lista de Pedidos")), p.getNumero() + "\nNAOEXISTE");
		@SuppressWarnings("unchecked")
		ComboBox<PedidoItemEtapa> cb = _get(ComboBox.class, spec -> spec.withLabel("Etapa Item"));
		// The combo value is picked from its own data view by id, and orElseThrow fails if the new
		// stage is not offered.
		_setValue(cb, cb.getListDataView().getItems().filter(e -> e.getId().equals(nova.getId())).findFirst().orElseThrow());
		_click(_get(Button.class, spec -> spec.withText("Alterar")));

		// The distinct query returning only the new id shows every item of the activity moved.
		assertEquals(List.of(nova.getId()), jdbc.queryForList(
				"select distinct pedido_item_etapa_id from pedido_item where pedido_id=?", Long.class, p.getId()));
		String aviso = PedidoTestData.avisos();
		assertTrue(aviso.contains(p.getNumero() + " Alterado com sucesso") && aviso.contains("NAOEXISTE Não localizado"), aviso);
	}

	@Test
	void desmembrarMovesTheTickedItemWithoutItemDataToANewActivity() {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		Produto produto = produto(master);
		// Two items, so one can be split off while the other stays.
		item(p, produto, master);
		item(p, produto, master);

		loginMaster();
		// The activity dialog is opened directly from the Spring context rather than through the
		// kanban.
		ctx.getBean(AtividadeView.class).create(pedidoService.getById(p.getId()), master, PedidoTipoEnum.COMERCIAL);
		Button desmembrar = _get(Button.class, spec -> spec.withText("Desmembrar"));
		// Desmembrar is clicked once before the first checkbox with id "checkbox" is ticked and
		// once after, and only then is a Confirmar pressed.
		_click(desmembrar);
		_find(Checkbox.class, spec -> spec.withId("checkbox")).get(0).setValue(true);
		_click(desmembrar);
		// The Desmembrar button is excluded in case its own text now reads Confirmar. reduce((a,
		// b) -> b) keeps the last match in tree order.
		_click(_find(Button.class, spec -> spec.withText("Confirmar")).stream().filter(b -> b != desmembrar)
				.reduce((a, b) -> b).orElseThrow());

		// The original activity keeps one of its two items.
		assertEquals(1, pedidoItemRepository.count(ofPedido(p.getId())));
		// The new activity is the only other activity of this client; queryForObject fails if
		// there are zero or several.
		Long novo = jdbc.queryForObject("select id from pedido where cliente_id=? and id<>?", Long.class,
				p.getCliente().getId(), p.getId());
		assertEquals(1, pedidoItemRepository.count(ofPedido(novo)));
		assertEquals(1, jdbc.queryForObject("select count(*) from pedido_movimentacao where pedido_id=? and descricao like ?",
				Integer.class, p.getId(), "%Desmembrado para: " + pedidoService.getById(novo).getNumero() + "%"));
	}

	@Test
	void savingAgainAnActivityWithAFutureReturnAddsNoNotificationAndKeepsItsStage() {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		// A return date five days ahead is saved before the dialog opens.
		p.setDataRetornoFuturo(LocalDate.now().plusDays(5));
		p = pedidoRepository.save(p);

		loginMaster();
		ctx.getBean(AtividadeView.class).create(pedidoService.getById(p.getId()), master, PedidoTipoEnum.COMERCIAL);
		_click(_get(_get(AtividadeView.class), Button.class, spec -> spec.withText("Salvar")));

		assertEquals(0, jdbc.queryForObject("select count(*) from pedido_notificacao where pedido_id=?", Integer.class, p.getId()));
		assertEquals(p.getPedidoEtapa().getId(), pedidoService.getById(p.getId()).getPedidoEtapa().getId());
	}

	@Test
	void cancellingTheArchiveConfirmationKeepsTheActivityOutOfTheArchive() {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");

		loginMaster();
		ctx.getBean(AtividadeView.class).create(pedidoService.getById(p.getId()), master, PedidoTipoEnum.COMERCIAL);
		// Ticking Arquivar brings up a confirmation, and Cancelar declines it before the save.
		_setValue(_get(Checkbox.class, spec -> spec.withLabel("Arquivar")), true);
		_click(_get(Button.class, spec -> spec.withText("Cancelar")));
		_click(_get(_get(AtividadeView.class), Button.class, spec -> spec.withText("Salvar")));

		assertEquals(p.getPedidoEtapa().getId(), pedidoService.getById(p.getId()).getPedidoEtapa().getId());
	}

	/**
	 * Builds a probe with only the activity id set. Spring Data's default matcher ignores null
	 * properties, so the count is filtered by that activity.
	 */
	private org.springframework.data.domain.Example<PedidoItem> ofPedido(Long id) {
		PedidoItem probe = new PedidoItem();
		Pedido ped = new Pedido();
		ped.setId(id);
		probe.setPedido(ped);
		return org.springframework.data.domain.Example.of(probe);
	}

	@Test
	void proposalPageFillsTheModelWithoutObservationAndAnswersUnknownIds() throws Exception {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		ModeloProposta mp = new ModeloProposta();
		mp.setEstrutura(master.getEstrutura());
		mp.setNome("MP " + System.nanoTime());
		// The observation placeholder is wrapped in brackets, so an empty observation renders as
		// "Obs: []".
		mp.setConteudoHtml("<p>Cliente #nomeCliente</p><p>Obs: [#observacaoProposta]</p>");
		mp = modeloPropostaRepository.save(mp);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		p.setModeloProposta(mp);
		// A null observation checks that the page still renders the model.
		p.setObservacaoProposta(null);
		// The random hash is the value the page looks the proposal up by.
		String hash = UUID.randomUUID().toString();
		p.setHashProposta(hash);
		pedidoRepository.save(p);

		MockHttpServletResponse res = PedidoTestData.send(filterMain, "GET", "/atividade-proposta", "id=" + hash, null);
		String html = res.getContentAsString();
		// The expected name is escaped with jsoup and cut to 60 characters. For example, a
		// 75-character name is compared by its first 60 only.
		assertTrue(html.contains("Cliente " + org.jsoup.nodes.Entities.escape(p.getCliente().getNome().length() <= 60
				? p.getCliente().getNome() : p.getCliente().getNome().substring(0, 60))), html);
		assertTrue(html.contains("Obs: []"), html);

		// An id matching no proposal must still get an answer page carrying the apology text.
		res = PedidoTestData.send(filterMain, "GET", "/atividade-proposta", "id=nao-existe", null);
		assertTrue(res.getContentAsString().contains("Desculpe, Proposta não localizada"));
	}

	@Test
	void linkingAnActivityToItsOwnNumberPastedWithATrailingSpaceIsRefused() {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		// An external system and a login are created so the Login combo has an entry. The finally
		// block removes both.
		SistemasExternos sistema = new SistemasExternos();
		sistema.setEstruturaTipo(master.getEstrutura().getEstruturaTipo());
		EstruturaSenhas senha = new EstruturaSenhas();
		senha.setEstrutura(master.getEstrutura());
		senha.setNome("LOGIN " + System.nanoTime());
		senha.setAtivo(true);
		senha.setSistemasExternos(sistemasExternosRepository.save(sistema));
		Long senhaId = estruturaSenhasRepository.save(senha).getId();

		try {
			loginMaster();
			new DialogVincularConsultoria(pedidoService.getById(p.getId()), master, pedidoVinculoService, estruturaSenhasService).create();
			@SuppressWarnings("unchecked")
			ComboBox<EstruturaSenhas> cb = _get(ComboBox.class, spec -> spec.withLabel("Login"));
			_setValue(cb, cb.getListDataView().getItems().filter(es -> es.getId().equals(senhaId)).findFirst().orElseThrow());
			// The activity's own number with a trailing space is entered. The assertion expects
			// that no link is stored.
			_setValue(_get(TextField.class, spec -> spec.withLabel("Pedido Operadora")), p.getNumero() + " ");
			_click(_get(Button.class, spec -> spec.withText("Vincular")));

			assertNull(pedidoService.getById(p.getId()).getNumeroPedidoVinculado());
		} finally {
			// The login is deleted before the external system it refers to.
			estruturaSenhasRepository.deleteById(senhaId);
			sistemasExternosRepository.delete(sistema);
		}
	}
}
