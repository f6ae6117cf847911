/*
 * Checks the production dashboard end to end through Karibu's mocked Vaadin UI, seeding rows with
 * JdbcTemplate and services and then reading the rendered screens. Two tests make a box, either
 * through ProducaoPainelBoxService or the "painel-box-producao" form, and wait for its H5 title on
 * "dashboard" using naTela. Another moves between the two routes and then counts the box form's
 * open listeners. The last presses "Atualizar Base" and polls estrutura_complemento until the
 * rebuild stamps its time. Every test that writes rows deletes them in a finally block, so a
 * failed assertion leaves nothing behind.
 */
package br.com.quabedex.app.features.dashboard;

import static br.com.quabedex.app.features.marketing.AreaTestSupport.waitUntil;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.features.marketing.AreaKaribuTest;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.marketing.AreaTestSupport;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelBoxService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Dashboard: a DETALHAMENTO box with production this month shows (job 20), a box added through the
 * configuration form shows in the list and on the dashboard (job 21), the summary rebuild (job 22).
 */
class DashBoardTest extends AreaKaribuTest {

	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private ProducaoPainelBoxService boxService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;

	private final Random random = new Random();

	@Test
	void caixaDetalhamentoApareceComAProducaoDoMes() throws Exception {
		long n = System.nanoTime();
		// Random ids in 900000000..999999998 keep the seeded column and line apart from real rows;
		// the box below filters on exactly these two ids.
		long fila = 900000000L + random.nextInt(99999999), grupo = 900000000L + random.nextInt(99999999);
		// mes_ano is the current month as yyyyMM, so the dashboard's read of this month includes
		// the row; pedido_id is the nanoTime value n, which the cleanup deletes by.
		jdbc.update("insert into producao_painel_resumo (pedido_id, estrutura_usuario_id, producao_colunas_id, producao_linhas_id, "
				+ "fila, grupo, mes_ano, login_usuario, numero, cpf_cnpj, nome_cliente, quantidade, valor, data_atualizacao) "
				+ "values (?, 1, ?, ?, 'Fila', 'Grupo', ?, 'master@acme', ?, '11222333000181', ?, 1, 150.0, ?)", n, fila, grupo,
				LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMM")), "P" + n, "Cliente Detalhe " + n,
				Timestamp.valueOf(LocalDateTime.now()));
		ProducaoPainelBox box = new ProducaoPainelBox();
		box.setEstrutura(estruturaUsuarioService.getById(1L).getEstrutura());
		box.setNome("Detalhe " + n);
		box.setTipo(DashBoardBoxTipoEnum.DETALHAMENTO);
		// Filas and grupos take the ids as decimal strings, matching the producao_colunas_id and
		// producao_linhas_id just inserted.
		box.setFilas(String.valueOf(fila));
		box.setGrupos(String.valueOf(grupo));
		box.setEquipes("");
		box.setNaoContemFilas(false);
		box.setNaoContemGrupos(false);
		box.setPosicao(100000 + random.nextInt(100000));
		// The saved instance replaces the local one so that delete in the finally block acts on
		// the persisted box.
		box = boxService.save(box);
		try {
			loginMaster();
			UI.getCurrent().navigate("dashboard");
			naTela("Detalhe " + n);
		} finally {
			boxService.delete(box);
			jdbc.update("delete from producao_painel_resumo where pedido_id=?", n);
		}
	}

	@Test
	void caixaCriadaNoCadastroApareceNaListaENoPainel() throws Exception {
		String nome = "Cabecalho " + System.nanoTime();
		loginMaster();
		UI.getCurrent().navigate("painel-box-producao");
		_click(AreaTestSupport.botaoComDica("Adicionar BOX"));
		Dialog form = _get(DashBoardBoxForm.class);
		_setValue(_get(form, ComboBox.class, s -> s.withLabel("Tipo")), DashBoardBoxTipoEnum.CABECALHO);
		_setValue(_get(form, TextField.class, s -> s.withLabel("Nome")), nome);
		// The NumberField holds a Double, so the random position is cast; 200000 and up keeps it
		// clear of the first test's range.
		_setValue(_get(form, NumberField.class, s -> s.withLabel("Posição")), (double) (200000 + random.nextInt(100000)));
		_click(_get(form, Button.class, s -> s.withText("Salvar")));
		// The unique timestamped name finds the row that the Salvar click wrote; queryForObject
		// throws if the form saved nothing, which fails the test before the try.
		Long id = jdbc.queryForObject("select id from producao_painel_box where nome=?", Long.class, nome);
		try {
			@SuppressWarnings("unchecked")
			Grid<ProducaoPainelBox> grid = _get(Grid.class);
			// Fetches every row the grid's data provider returns, from 0 to its size, rather than
			// only the rendered ones.
			assertTrue(GridKt._fetch(grid, 0, GridKt._size(grid)).stream().anyMatch(b -> b.getId().equals(id)));

			UI.getCurrent().navigate("dashboard");
			naTela(nome);
		} finally {
			jdbc.update("delete from producao_painel_box where id=?", id);
		}
	}

	/** Waits for the boxes the dashboard loads in the background, then looks for the box title. */
	private void naTela(String titulo) throws InterruptedException {
		waitUntil(() -> {
			// Each poll runs a client roundtrip so that UI updates pushed from the background load
			// are applied before the H5 search.
			MockVaadin.clientRoundtrip();
			// Exactly one match is required, so a title shown twice fails just as a missing one
			// does.
			return _find(H5.class, s -> s.withText(titulo)).size() == 1;
		}, 20);
	}

	@Test
	void formularioDeCaixaNaoAcumulaOuvintesEntreNavegacoes() {
		loginMaster();
		UI.getCurrent().navigate("painel-box-producao");
		UI.getCurrent().navigate("dashboard");
		UI.getCurrent().navigate("painel-box-producao");
		UI.getCurrent().navigate("dashboard");
		UI.getCurrent().navigate("painel-box-producao");
		// The form comes from the Spring context after three visits to the box page; the assertion
		// expects it to hold a single OpenedChangeEvent listener, not one per visit.
		DashBoardBoxForm form = ctx.getBean(DashBoardBoxForm.class);
		assertEquals(1, ComponentUtil.getListeners(form, Dialog.OpenedChangeEvent.class).size());
	}

	@Test
	void atualizarBaseRegistraAAtualizacaoDoPainel() throws Exception {
		// Truncated to whole seconds so that a stamp written in the same second without a fraction
		// still counts as not before this moment.
		LocalDateTime antes = LocalDateTime.now().withNano(0);
		jdbc.update("insert into producao_painel (data_hora_criacao, nome, padrao, estrutura_id) values (now(), ?, 1, 1)",
				"Painel teste " + System.nanoTime());
		// max(id) for estrutura 1 is taken to be the row just inserted, which assumes nothing else
		// inserts for that estrutura at the same time.
		Long painel = jdbc.queryForObject("select max(id) from producao_painel where estrutura_id=1", Long.class);
		try {
			loginMaster();
			UI.getCurrent().navigate("dashboard-atualizacao");
			@SuppressWarnings("unchecked")
			ComboBox<br.com.quabedex.app.features.estrutura.model.Estrutura> estruturas = _get(ComboBox.class,
					s -> s.withLabel("Estruturas"));
			// Picks estrutura 1 from the combo's own items; orElseThrow fails the test if the
			// logged-in master cannot see it.
			estruturas.setValue(estruturas.getListDataView().getItems().filter(e -> e.getId().equals(1L)).findFirst().orElseThrow());
			_click(_get(Button.class, s -> s.withText("Atualizar Base")));
			// The rebuild runs asynchronously, so the timestamp is polled until it is set and is
			// no earlier than the start of the test.
			waitUntil(() -> {
				Timestamp t = jdbc.queryForObject(
						"select data_hora_atualizacao_dashboard from estrutura_complemento where estrutura_id=1", Timestamp.class);
				return t != null && !t.toLocalDateTime().isBefore(antes);
			}, 30);
		} finally {
			jdbc.update("delete from producao_painel where id=?", painel);
		}
		// This runs only when the body passed, and confirms that the cleanup removed the panel
		// row.
		assertFalse(jdbc.queryForList("select id from producao_painel where id=?", Long.class, painel).size() > 0);
	}
}
