/*
 * UI tests for the Receita company search, its manual sync screen and the actions started from a
 * search result. pesquisar opens the search route, fills the CNPJ field, clicks Pesquisar and
 * polls with client roundtrips until the result grid holds one row. criarCampanha then clicks an
 * action button for the selection and fills in the campaign dialog. Outcomes are checked in the
 * database with waitUntil, because the opportunity, enrichment and activity batches finish in the
 * background. jdbc, eus, cnpj, master, novoUsuario and waitUntil are inherited.
 */
package br.com.quabedex.app.features.receitafederal;

import br.com.quabedex.app.components.CommonTestSupport;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.cobranca.CobrancaTestSupport;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingContato;
import br.com.quabedex.app.features.mailing.model.MailingTipoContatoEnum;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.receitafederal.view.ReceitaAtividadeView;
import br.com.quabedex.app.features.receitafederal.view.ReceitaDialogView;
import br.com.quabedex.app.features.receitafederal.view.ReceitaResultView;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Receita base (route "receita-federal") and its manual sync (route
 * "receita-federal-sincronia") through the ReceitaWS stand-in, and an opportunity batch started from
 * the search (gaps/cobranca.md jobs 28-32).
 */
class ReceitaTest extends CobrancaTestSupport {

	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	/**
	 * Finds the one button whose text or tooltip equals the given string, so buttons identified
	 * only by a tooltip are found as well.
	 */
	private static Button button(Component parent, String textOrTooltip) {
		return _get(parent, Button.class, s -> s.withPredicate(b -> textOrTooltip.equals(b.getText())
				|| (b.getTooltip() != null && textOrTooltip.equals(b.getTooltip().getText()))));
	}

	/**
	 * Counts the stored records for a CNPJ, which shows whether a search fetched and saved the
	 * company.
	 */
	private int mailings(String cnpj) {
		return jdbc.queryForObject("select count(*) from mailing where cpf_cnpj=?", Integer.class, cnpj);
	}

	/** Searches the Receita base for one CNPJ and waits for its row. */
	@SuppressWarnings("unchecked")
	private Grid<MailingLimited> pesquisar(String cnpj) throws InterruptedException {
		UI.getCurrent().navigate("receita-federal");
		_get(ListField.class, s -> s.withLabel("Cnpj")).setValue(cnpj);
		_click(button(UI.getCurrent(), "Pesquisar"));
		// The grid is located by its bean type rather than by its position in the view.
		Grid<MailingLimited> grid = _get(Grid.class, s -> s.withPredicate(g -> MailingLimited.class.equals(g.getBeanType())));
		waitUntil(() -> {
			// clientRoundtrip runs pending UI work queued from background threads, so the grid's
			// size can change between polls; the second argument bounds the wait.
			MockVaadin.clientRoundtrip();
			return GridKt._size(grid) == 1;
		}, 30);
		return grid;
	}

	/** The selection goes to a named campaign through the dialog of the given button. */
	private static void criarCampanha(String botao, String campanha) {
		_click(button(UI.getCurrent(), botao));
		// Picks the dialog that contains a Nome Campanha field, so no other open dialog matches.
		Dialog dialogo = _get(Dialog.class, s -> s.withPredicate(d -> !_find(d, TextField.class, t -> t.withLabel("Nome Campanha")).isEmpty()));
		_setValue(_get(dialogo, TextField.class, s -> s.withLabel("Nome Campanha")), campanha);
		_click(button(dialogo, "Criar"));
	}

	/** Jobs 28-29, 31: searching an unknown CNPJ fetches it from the register, shows it, and starts an opportunity batch. */
	@Test
	void pesquisaBuscaCnpjDesconhecidoEGeraOportunidade() throws Exception {
		String cnpj = cnpj();
		// The CNPJ starts out unknown, so one record after the search shows it was fetched from
		// the register and stored.
		assertEquals(0, mailings(cnpj));
		loginMaster();
		Grid<MailingLimited> grid = pesquisar(cnpj);
		assertEquals(1, mailings(cnpj), "fetched from the register and saved");
		assertEquals(cnpj, GridKt._get(grid, 0).getCnpj());

		// Column 0 renders one component per row. Building it for the first row gives the button
		// that opens the company dialog, which is clicked directly instead of being found on the
		// page.
		Button ver = (Button) ((ComponentRenderer<?, MailingLimited>) grid.getColumns().get(0).getRenderer())
				.createComponent(GridKt._get(grid, 0));
		ver.click();
		assertTrue(text(_get(ReceitaDialogView.class)).contains("EMPRESA"), "register data shown");
		_get(ReceitaDialogView.class).close();

		grid.select(GridKt._get(grid, 0));
		// The nanoTime number makes the campaign file name unique, so the like query below matches
		// a single row.
		String numero = String.valueOf(System.nanoTime());
		criarCampanha("OPORTUNIDADE", "Receita" + numero);
		waitUntil(() -> jdbc.queryForObject("select count(*) from oportunidade_file where nome_arquivo like ?",
				Integer.class, "%" + numero + "%") == 1, 30);
	}

	/** Job 31: the selected company goes into an enrichment campaign and, through the activity dialog, into an activity of the chosen user. */
	@Test
	@SuppressWarnings("unchecked")
	void selecaoViraEnriquecimentoEAtividade() throws Exception {
		String cnpj = cnpj();
		// a member of the master's hierarchy, whom the activity dialog offers as responsible
		EstruturaUsuario master = master();
		EstruturaUsuario vendedor = novoUsuario("resp", "");
		// The new user is added on top of the master's current members, since salvarHierarquia
		// receives the whole set.
		Set<Long> membros = new HashSet<>(Set.of(vendedor.getId()));
		hierarquiaService.getHierarquiaDto(master, false).forEach(h -> membros.add(h.getEstruturaUsuarioId()));
		eus.salvarHierarquia(master.getUsuario().getId(), membros, master);
		loginMaster();
		Grid<MailingLimited> grid = pesquisar(cnpj);
		grid.select(GridKt._get(grid, 0));

		String campanha = "Receita" + System.nanoTime();
		criarCampanha("ENRIQUECIMENTO", campanha);
		// The enrichment must have data_stone_id set and hold an item for this CNPJ before the
		// activity step begins.
		waitUntil(() -> jdbc.queryForObject("select count(*) from enriquecimento e join enriquecimento_itens i on i.enriquecimento_id=e.id "
				+ "where e.nome_arquivo=? and e.data_stone_id is not null and i.cpf_cnpj=?", Integer.class, campanha, cnpj) == 1, 30);

		_click(button(UI.getCurrent(), "ATIVIDADE"));
		String descricao = "Visita " + System.nanoTime();
		// ReceitaAtividadeView is excluded, so only the dialog that asks for the activity text
		// matches.
		Dialog pedido = _get(Dialog.class, s -> s.withPredicate(d -> !(d instanceof ReceitaAtividadeView)
				&& !_find(d, TextArea.class, t -> t.withLabel("Informações")).isEmpty()));
		_setValue(_get(pedido, TextArea.class, s -> s.withLabel("Informações")), descricao);
		_click(button(pedido, "Continuar"));
		ReceitaAtividadeView atividade = _get(ReceitaAtividadeView.class);
		MultiSelectComboBox<HierarquiaDTO> responsaveis = _get(atividade, MultiSelectComboBox.class, s -> s.withLabel("Responsáveis"));
		// Only the new user is chosen as responsible, matched by EstruturaUsuario id.
		responsaveis.setValue(responsaveis.getListDataView().getItems().filter(h -> vendedor.getId().equals(h.getEstruturaUsuarioId())).toList());
		_click(button(atividade, "Criar Atividades"));
		// One order for this CNPJ's client, with the typed text as complementos and the chosen
		// user as owner, shows the activity went to that user.
		waitUntil(() -> jdbc.queryForObject("select count(*) from pedido p join cliente c on c.id=p.cliente_id where c.cpf_cnpj=? "
				+ "and p.complementos=? and p.estrutura_usuario_id=?", Integer.class, cnpj, descricao, vendedor.getId()) == 1, 30);
	}

	/** Job 32: the master's manual sync fetches a pasted CNPJ and logs it. */
	@Test
	void sincroniaManual() throws Exception {
		String cnpj = cnpj();
		loginMaster();
		UI.getCurrent().navigate("receita-federal-sincronia");
		_setValue(_get(TextArea.class, s -> s.withLabel("Lista de CNPJS")), cnpj);
		_click(button(UI.getCurrent(), "Sincronizar"));
		// The log is filled by a background run, so the test polls with roundtrips until
		// Finalizado appears. For a single pasted CNPJ, the line to check reads 1 de 1.
		TextArea log = _get(TextArea.class, s -> s.withLabel("LOG"));
		waitUntil(() -> {
			MockVaadin.clientRoundtrip();
			return log.getValue().contains("Finalizado");
		}, 30);
		assertTrue(log.getValue().contains("1 de 1 " + cnpj + " Sincronizado"), log.getValue());
		assertEquals(1, mailings(cnpj));
	}

	/** Job 28: a damaged CEP spreadsheet stops the search with a message instead of searching without it. */
	@Test
	void planilhaDeCepDanificadaAvisaENaoPesquisa() {
		loginMaster();
		UI.getCurrent().navigate("receita-federal");
		// Plain text uploaded under an xlsx name, so reading it as a spreadsheet fails.
		UploadKt._upload(_get(Upload.class), "ceps.xlsx", "nao e planilha".getBytes());
		// Earlier notifications are cleared, so only what this search raises is checked.
		CommonTestSupport.clearNotifications();
		_click(button(UI.getCurrent(), "Pesquisar"));
		assertTrue(CommonTestSupport.notifications().contains("Arquivo corrompido"), CommonTestSupport.notifications());
		// Pesquisar must be enabled again after the failure, so another search can be started.
		assertTrue(button(UI.getCurrent(), "Pesquisar").isEnabled());
	}

	/** The company card shows a phone contact with no number as an empty read-only field. */
	@Test
	void telefoneSemNumeroApareceVazio() {
		Mailing m = new Mailing();
		// A phone contact with a null number, which the card must show as an empty, read-only
		// field.
		m.getContatos().add(new MailingContato(m, MailingTipoContatoEnum.TELEFONE, null));
		TextField tel = _get(new ReceitaResultView(m).create(), TextField.class, s -> s.withLabel("Telefone"));
		assertEquals("", tel.getValue());
		assertTrue(tel.isReadOnly());
	}
}
