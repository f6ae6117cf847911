/*
 * UI tests of the credits screen, driven through Karibu with the database checked through the
 * services and JDBC. Each test logs in a fresh user (via `entrar` or `novoUsuario`) so balances
 * start empty. Tests then act on the views and check the stored invoices, balances and query logs.
 * Payments and crons go through the support class's `send` path into FilterMain. The PDF test
 * builds its invoices directly and issues the tax invoices itself through the eNotas service.
 */
package br.com.quabedex.app.features.creditos;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.cobranca.CobrancaTestSupport;
import br.com.quabedex.app.features.cobranca.service.EnotasService;
import br.com.quabedex.app.features.creditos.model.CreditosFatura;
import br.com.quabedex.app.features.creditos.model.CreditosFaturaStatusEnum;
import br.com.quabedex.app.features.creditos.service.CreditosService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.login.LoginView;
import br.com.quabedex.app.features.serasa.model.Serasa;
import br.com.quabedex.app.features.starkbank.StarkBankQrcodeView;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Credits and credit checks (route "consulta-credito"): buying credits through StarkBank and its
 * webhook, statement and balance, the credit check through the Serasa stand-in with its PDF, and
 * the NOTA_FISCAL cron for credit invoices (gaps/cobranca.md jobs 21-24, 36, 39).
 */
class CreditosTest extends CobrancaTestSupport {

	@Autowired
	private CreditosService creditosService;
	@Autowired
	private EnotasService enotasService;
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	/**
	 * Matches either the visible text or the tooltip, since icon-only buttons carry their label
	 * only in the tooltip; Karibu's `_get` fails unless exactly one button matches.
	 */
	private static Button button(Component parent, String textOrTooltip) {
		return _get(parent, Button.class, s -> s.withPredicate(b -> textOrTooltip.equals(b.getText())
				|| (b.getTooltip() != null && textOrTooltip.equals(b.getTooltip().getText()))));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> Component cell(Grid<T> grid, int row, String header) {
		// Finds the column by header, renders the row's item with that column's renderer and
		// returns the built component. A column without a `ComponentRenderer` throws
		// `ClassCastException`.
		return ((ComponentRenderer) GridKt._getColumnByHeader(grid, header).getRenderer())
				.createComponent(GridKt._get(grid, row));
	}

	private EstruturaUsuario entrar() {
		// Empty rules give a plain user of the structure; every test that calls this works with
		// that user's own credit balance.
		EstruturaUsuario eu = novoUsuario("credito", "");
		login(eu.getUsuario().getLogin(), SENHA, "");
		if (UI.getCurrent().getInternals().getActiveRouterTargetsChain().get(0) instanceof LoginView) {
			// the first login of a fresh context now and then answers "Erro ao logar" (login area; reported)
			login(eu.getUsuario().getLogin(), SENHA, "");
		}
		return eu;
	}

	/** Jobs 23, 39: the invoice stays unpaid at StarkBank until the provider's webhook reports it paid. */
	@Test
	void compraDeCreditosPagaPeloWebhook() throws Exception {
		EstruturaUsuario eu = entrar();
		UI.getCurrent().navigate("consulta-credito");
		_click(button(UI.getCurrent(), "Comprar Créditos"));
		CreditosCompraView compra = _get(CreditosCompraView.class);
		_setValue(_get(compra, TextField.class, s -> s.withLabel("CPF/CNPJ")), cnpj());
		// Typing the CNPJ fills the name field, which is expected to start with "EMPRESA".
		assertTrue(_get(compra, TextField.class, s -> s.withLabel("Nome")).getValue().startsWith("EMPRESA"));
		_setValue(_get(compra, TextField.class, s -> s.withLabel("Celular")), "11988887777");
		_setValue(_get(compra, EmailField.class, s -> s.withLabel("E-mail")), "compra@cliente.example");
		// 25.0 is the minimum the field's label states, so the purchase is not refused for its
		// amount.
		_setValue(_get(compra, NumberField.class, s -> s.withLabel("Valor(Min R$25,00)")), 25.0);
		_setValue(_get(compra, TextField.class, s -> s.withLabel("Cep")), "01310100");
		_setValue(_get(compra, TextField.class, s -> s.withLabel("Numero")), "100");
		_click(button(compra, "Criar Fatura"));

		List<CreditosFatura> faturas = creditosService.getFaturasByEstruturausuario(eu);
		assertEquals(1, faturas.size(), notifications());
		CreditosFatura cf = faturas.get(0);
		assertEquals(CreditosFaturaStatusEnum.EM_ABERTO, cf.getStatus());
		assertNotNull(cf.getStarkId());
		StarkBankQrcodeView qr = _get(StarkBankQrcodeView.class);
		_click(qr.getBtnValidar());
		// Validating before any payment must neither change the status nor add credit.
		assertTrue(notifications().contains("ainda não foi paga"), notifications());
		assertEquals(0, creditosService.getCredito(eu).signum());

		// The same event with a token other than `TOKEN_STARK` must be refused with 401 and leave
		// the invoice open.
		assertEquals(401, starkPaid("outro-token", cf.getStarkId(), 2500).getStatus());
		assertEquals(CreditosFaturaStatusEnum.EM_ABERTO, creditosService.getById(cf.getId()).getStatus());

		MockHttpServletResponse r = starkPaid(TOKEN_STARK, cf.getStarkId(), 2500);
		assertEquals(200, r.getStatus(), r.getContentAsString());
		CreditosFatura paga = creditosService.getById(cf.getId());
		assertEquals(CreditosFaturaStatusEnum.PAGO, paga.getStatus());
		assertNotNull(paga.getEnotasId(), "tax invoice issued");
		// `compareTo` is used instead of `equals` so that 25 and 25.00 count as the same balance;
		// 2500 cents must become exactly R$ 25.
		assertEquals(0, new BigDecimal("25").compareTo(creditosService.getCredito(eu)));
		// a repeated event does not credit twice
		starkPaid(TOKEN_STARK, cf.getStarkId(), 2500);
		assertEquals(0, new BigDecimal("25").compareTo(creditosService.getCredito(eu)));

		// statement (job 24)
		_click(button(UI.getCurrent(), "Atualizar Saldo"));
		assertTrue(_get(TextField.class, s -> s.withLabel("Seus créditos")).getValue().startsWith("R$ 25"));
		_click(button(UI.getCurrent(), "Extrato"));
		Grid<?> extrato = _get(_get(CreditosExtratoView.class), GridCrud.class).getGrid();
		assertEquals(1, GridKt._size(extrato));
		// The statement has one entry, whose text names the paid invoice's id; the repeated event
		// added no second line.
		assertTrue(GridKt._getFormattedRow(extrato, 0).toString().contains("Credito da fatura " + cf.getId() + " paga"));
	}

	/** Jobs 21-22: a credit check records the Serasa result, debits its price and offers the PDF. */
	@Test
	void consultaDeCreditoDebitaERegistra() throws Exception {
		EstruturaUsuario eu = entrar();
		String doc = cnpj();
		UI.getCurrent().navigate("consulta-credito");
		// The new user has no credit, so the check must be refused with SEM_CREDITO and write no
		// serasa row.
		consultar(doc);
		assertTrue(notifications().contains("SEM_CREDITO"), notifications());
		assertEquals(0, jdbc.queryForObject("select count(*) from serasa where estrutura_usuario_id=?", Integer.class, eu.getId()));

		creditosService.transacionar(eu, "carga de teste", new BigDecimal("30.00"));
		// Cleared so the next `contains` check cannot match the earlier result.
		clearNotifications();
		consultar(doc);
		// The expected text is the document, two spaces, then "SEM RESTRIÇÃO".
		assertTrue(notifications().contains(doc + "  SEM RESTRIÇÃO"), notifications());
		// A balance of 30 minus the check's price must leave 20, so the check costs 10.00.
		assertEquals(0, new BigDecimal("20").compareTo(creditosService.getCredito(eu)), "10.00 with protest");
		assertEquals(1, jdbc.queryForObject("select count(*) from serasa_log l join serasa s on s.id=l.serasa_id"
				+ " where s.estrutura_usuario_id=?", Integer.class, eu.getId()));

		@SuppressWarnings("unchecked")
		Grid<Serasa> historico = _get(GridCrud.class).getGrid();
		assertEquals(1, GridKt._size(historico));
		((Button) cell(historico, 0, "Restrição")).click();
		Anchor pdf = _get(Anchor.class, s -> s.withText("Abrir PDF"));
		assertTrue(pdf.getHref().startsWith("http"), pdf.getHref());
	}

	private void consultar(String doc) {
		// Sets the value directly on the `ListField`, then confirms the dialog that the
		// "Consultar" button opens.
		_get(ListField.class, s -> s.withLabel("CPF/CNPJ")).setValue(doc);
		_click(button(UI.getCurrent(), "Consultar"));
		_click(_get(ConfirmationDialog.class).getConfirm());
	}

	/** Job 25: a transfer moves credits between users; more than the balance is refused. */
	@Test
	@SuppressWarnings("unchecked")
	void transferenciaEntreUsuarios() {
		// The target user is created before `entrar` so that the session belongs to the origin
		// user.
		EstruturaUsuario destino = novoUsuario("destino", "");
		EstruturaUsuario origem = entrar();
		// Placing the target in the origin's hierarchy is what makes the target appear in the user
		// combo box.
		hierarquiaService.setHierarquia(origem, Set.of(destino.getId()));
		creditosService.transacionar(origem, "carga de teste", new BigDecimal("30"));
		BigDecimal saldo = creditosService.getCredito(origem);
		UI.getCurrent().navigate("consulta-credito");
		_click(button(UI.getCurrent(), "Transferir Créditos"));
		CreditosTransferView tv = _get(CreditosTransferView.class);
		ComboBox<HierarquiaDTO> usuario = _get(tv, ComboBox.class, s -> s.withLabel("Usuário"));
		usuario.setValue(usuario.getListDataView().getItems()
				.filter(h -> h.getLogin().equals(destino.getUsuario().getLogin())).findFirst().get());
		// One more than the balance (30 gives 31) must be refused before any confirmation dialog
		// opens.
		_setValue(_get(tv, NumberField.class, s -> s.withLabel("Valor")), saldo.doubleValue() + 1);
		_click(button(tv, "Transferir"));
		assertTrue(notifications().contains("Valor maior que seu saldo"), notifications());

		_setValue(_get(tv, NumberField.class, s -> s.withLabel("Valor")), 10.0);
		_click(button(tv, "Transferir"));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// 10 moves across: the target ends with 10 and the origin with 30 − 10 = 20.
		assertEquals(0, new BigDecimal("10").compareTo(creditosService.getCredito(destino)));
		assertEquals(0, new BigDecimal("20").compareTo(creditosService.getCredito(origem)));
	}

	/** Job 36 / slip 5: the NOTA_FISCAL cron fetches the PDF of a paid credit invoice, not of a cancelled one. */
	@Test
	void cronNotaFiscalIgnoraFaturaCancelada() throws Exception {
		EstruturaUsuario eu = novoUsuario("nota", "");
		// The customer is registered at eNotas first; both invoices issue their tax invoice
		// against that customer id.
		String cliente = enotasService.cadatrarCliente(cnpj(), "Cliente Nota", "nota@cliente.example", "11988887777",
				"Avenida Paulista", "10", "", "Bela Vista", "São Paulo", "SP", "01310100");
		CreditosFatura paga = faturaComNota(eu, cliente, CreditosFaturaStatusEnum.PAGO);
		CreditosFatura cancelada = faturaComNota(eu, cliente, CreditosFaturaStatusEnum.CANCELADA);

		// A fixed six-second pause comes before the cron, and the assertions below expect the paid
		// invoice's PDF link to be available by then.
		Thread.sleep(6000);
		assertTrue(cron("NOTA_FISCAL").getBoolean("success"));
		String link = creditosService.getById(paga.getId()).getLinkPdfEnotas();
		assertTrue(link != null && link.endsWith(".pdf"), link);
		// The cancelled invoice also holds an eNotas id, yet its PDF link must stay null.
		assertNull(creditosService.getById(cancelada.getId()).getLinkPdfEnotas());
	}

	private CreditosFatura faturaComNota(EstruturaUsuario eu, String cliente, CreditosFaturaStatusEnum status) {
		// Built directly rather than through the purchase view, so it has no StarkBank id and
		// already carries an issued tax invoice of R$ 25,00 and the given status.
		CreditosFatura cf = new CreditosFatura();
		cf.setCpfCnpj(cnpj());
		cf.setNome("Cliente Nota");
		cf.setEmail("nota@cliente.example");
		cf.setTelefone("11988887777");
		cf.setEstruturaUsuario(eu);
		cf.setDataHora(LocalDateTime.now());
		cf.setValor(new BigDecimal("25.00"));
		cf.setStatus(status);
		cf.setDataPagamento(LocalDate.now());
		cf.setEnotasId(enotasService.emitirVenda(cliente, LocalDate.now(), cf.getValor(), "Creditos"));
		return creditosService.salvarFatura(cf);
	}
}
