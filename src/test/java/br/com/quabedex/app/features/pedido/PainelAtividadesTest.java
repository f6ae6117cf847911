/*
 * Drives the activity panel at route painel-producao/pedido through Karibu's in-memory Vaadin UI,
 * logged in as the master user, against the database that the autowired services and JdbcTemplate
 * reach. Each test first builds its activities with PedidoTestData. It then reaches the panel
 * through the helpers, which always navigate before they search, so the grid they return belongs
 * to the view just built. The column-order test sets the user's tipo_pedido_default column back to
 * null in a finally block, so later tests start from that value even when an assertion fails.
 */
package br.com.quabedex.app.features.pedido;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.view.atividade.PainelAtividadesView;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The activity panel (job 1): the CNPJ filter lists the client's activities and the count button
 * shows their number; "Exportar atividades" of a selected activity whose stage has no SLA; the
 * column order saved for the WHATSAPP type is applied again after a reload.
 */
class PainelAtividadesTest extends KaribuTest {

	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void cnpjFilterListsTheClientsActivitiesAndCountShowsTheirNumber() {
		// Structure-user 1 owns every activity made here, and loginMaster later opens the panel as
		// that same user.
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		// p2 is the control row: the loop below checks that no row returned by p1's CNPJ filter
		// has p2's id.
		Pedido p1 = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		Pedido p2 = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		String cnpj = p1.getCliente().getCpfCnpj();
		// Adds a second, unsaved-until-now activity for p1's client, so the CNPJ filter should
		// return exactly p1 and this one.
		pedidoService.salvar(pedidoRepetido(p1, master));

		loginMaster();
		Grid<ProducaoPedidoDTO> grid = pesquisarPorCnpj(cnpj);
		// Expects 2 rows: p1 plus the repeated activity, with p2 filtered out.
		assertEquals(2, GridKt._size(grid));
		for (int i = 0; i < 2; i++) {
			assertEquals(cnpj, GridKt._get(grid, i).getCpfCnpj());
			assertEquals(false, GridKt._get(grid, i).getId().equals(p2.getId()));
		}

		// Counts the Spans that already read "2" before clicking, since that text can appear
		// elsewhere on the page; the click must add exactly one more.
		long antes = _find(Span.class).stream().filter(s -> "2".equals(s.getText())).count();
		// The count button is matched by its tooltip text; orElseThrow fails the test if no button
		// carries that tooltip.
		_click(_find(Button.class).stream()
				.filter(b -> b.getTooltip() != null && "Contar Registro".equals(b.getTooltip().getText()))
				.findFirst().orElseThrow());
		assertEquals(antes + 1, _find(Span.class).stream().filter(s -> "2".equals(s.getText())).count());
	}

	@Test
	void exportOfAnActivityWhoseStageHasNoSlaDownloads() throws Exception {
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, estruturaUsuarioService.getById(1L), null, "");
		// Clears sla_horas on the stage that p currently sits in, found through
		// pedido.pedido_etapa_id, so the export must cope with a null SLA.
		jdbc.update("update pedido_etapa set sla_horas=null where id=(select pedido_etapa_id from pedido where id=?)", p.getId());

		loginMaster();
		Grid<ProducaoPedidoDTO> grid = pesquisarPorCnpj(p.getCliente().getCpfCnpj());
		// The export works on the selected rows, so the single matching row is selected first.
		grid.select(GridKt._get(grid, 0));
		_click(_get(Button.class, spec -> spec.withId("btnExportarAtividades")));

		// The export leaves an Anchor with this text; _download fetches the bytes of its resource.
		byte[] arquivo = DownloadKt._download(_get(Anchor.class, spec -> spec.withText("Exportacao Atividade.xlsx")));
		try (Workbook xls = new XSSFWorkbook(new ByteArrayInputStream(arquivo))) {
			// getLastRowNum is zero-based, so 1 means one header row plus one data row.
			assertEquals(1, xls.getSheetAt(0).getLastRowNum());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void whatsappColumnOrderSurvivesAReload() {
		loginMaster();
		try {
			// Copied into an ArrayList because Stream.toList() is unmodifiable and
			// Collections.reverse works in place.
			List<String> ordem = new ArrayList<>(colunasWhatsapp().stream().map(Grid.Column::getKey).toList());
			Collections.reverse(ordem);
			// Reuses the grid of the view that colunasWhatsapp just built, so the reorder acts on
			// the columns that were read.
			Grid<ProducaoPedidoDTO> grid = _get(_get(PainelAtividadesView.class), Grid.class);
			// as a drag of the headers does: the grid's reorder event saves the new order
			grid.setColumnOrder(ordem.stream().map(grid::getColumnByKey).toList());

			// colunasWhatsapp navigates to the panel again and builds a new grid, so the reversed
			// order can only come from the saved setting, not from the old grid instance.
			UI.getCurrent().navigate("home");
			assertEquals(ordem, colunasWhatsapp().stream().map(Grid.Column::getKey).toList());
		} finally {
			// Runs even when an assertion fails, so the master's tipo_pedido_default does not
			// carry into other tests.
			jdbc.update("update usuario set tipo_pedido_default=null where id=1");
		}
	}

	/** The panel filtered by one CNPJ, as the master searches it. */
	@SuppressWarnings("unchecked")
	private Grid<ProducaoPedidoDTO> pesquisarPorCnpj(String cnpj) {
		// Navigating first gives a fresh view, so filters from an earlier search do not stay
		// applied.
		UI.getCurrent().navigate("painel-producao/pedido");
		// The one-element set only fills the filter; the grid is refreshed when Pesquisar is
		// clicked.
		_get(ListField.class, spec -> spec.withId("filterCnpj")).setValue(Set.of(cnpj));
		_click(_get(Button.class, spec -> spec.withText("Pesquisar")));
		// The lookup is scoped to PainelAtividadesView, and _get fails if it finds zero grids or
		// more than one.
		return _get(_get(PainelAtividadesView.class), Grid.class);
	}

	@SuppressWarnings("unchecked")
	private List<Grid.Column<ProducaoPedidoDTO>> colunasWhatsapp() {
		UI.getCurrent().navigate("painel-producao/pedido");
		// _setValue fires the value-change event as a user's pick would.
		_setValue(_get(RadioButtonGroup.class, spec -> spec.withId("rbTipo")), PedidoTipoEnum.WHATSAPP);
		_click(_get(Button.class, spec -> spec.withText("Pesquisar")));
		return _get(_get(PainelAtividadesView.class), Grid.class).getColumns();
	}

	/**
	 * Builds an unsaved activity with p's client, type and owner; complementos "segunda" tells it
	 * apart, and the caller saves it.
	 */
	private Pedido pedidoRepetido(Pedido p, EstruturaUsuario eu) {
		Pedido outro = new Pedido();
		outro.setEstruturaUsuario(eu);
		outro.setCliente(p.getCliente());
		outro.setPedidoTipo(p.getPedidoTipo());
		outro.setComplementos("segunda");
		return outro;
	}
}
