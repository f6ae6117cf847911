/*
 * Runs base enrichment in two ways. The first goes through the Vaadin view: a campaign with one
 * CNPJ is queued, its remote id is awaited, and the provider's callback is then sent through
 * FilterMain, first with a wrong token and then with the configured one. After that the batch must
 * be FINALIZADO with a file, one client, one provider record and a debited balance. The second
 * calls DataStoneService.processarLote directly with two documents and reads the returned
 * spreadsheet to check that each document's result sits on its own row.
 */
package br.com.quabedex.app.features.enriquecimento;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cliente.ClienteTests;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.datastone.service.DataStoneService;
import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.repository.EnriquecimentoRepository;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;
import br.com.quabedex.app.features.storage.StorageUtil;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Enrichment of a campaign list (route "enriquecimento-de-base"): the request to the provider's
 * stand-in leaves the batch NA_FILA with the remote id, and the provider's callback through
 * FilterMain ("webhook-datastone") completes it into a file and the clients, debiting the
 * estrutura's price (jobs 24, 25).
 */
class EnriquecimentoTest extends KaribuTest {

	@Autowired
	private FilterMain filterMain;
	@Autowired
	private EnriquecimentoRepository enriquecimentoRepository;
	@Autowired
	private ConfigurationsService configurationsService;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void campanhaFicaNaFilaEOWebhookDoProvedorConcluiComArquivoEClientes() throws Exception {
		loginMaster();
		// the master's balance, restored at the end; the price per document is the seeded one
		BigDecimal saldo = jdbc.queryForObject("select saldo_creditos from usuario where id=1", BigDecimal.class);
		// A known balance of 100 lets the expected balance after one document be exact.
		jdbc.update("update usuario set saldo_creditos=100 where id=1");
		try {
			pedirECompletar();
			// compareTo ignores scale, so 99.93 matches however many decimals the column returns;
			// that is 0.07 debited for the single document.
			assertEquals(0, new BigDecimal("99.93").compareTo(jdbc.queryForObject("select saldo_creditos from usuario where id=1", BigDecimal.class)));
		} finally {
			// The original balance is written back even when the flow fails.
			jdbc.update("update usuario set saldo_creditos=? where id=1", saldo);
		}
	}

	@Test
	void erroDeUmDocumentoFicaNaSuaLinhaEOSeguinteVemDepois() throws Exception {
		String semSituacao = ClienteTests.cnpj();
		// a company record kept without its situation fails after its lookup
		jdbc.update("insert into mailing (cpf_cnpj, nome, data_hora_atualizacao) values (?, 'Sem Situacao', now())", semSituacao);
		EstruturaUsuario eu = ctx.getBean(EstruturaUsuarioService.class).getById(1L);
		// LinkedHashSet keeps insertion order, so the first document lands on sheet row 1 and the
		// second on row 2 (row 0 holding the headers).
		String hash = ctx.getBean(DataStoneService.class).processarLote(eu, new LinkedHashSet<>(List.of(semSituacao, "52998224725")),
				"erro.xlsx", false);
		// The returned hash is used as the storage key of the generated workbook.
		try (Workbook wb = new XSSFWorkbook(StorageUtil.getObject(hash))) {
			Sheet aba = wb.getSheet("Exportacao");
			// The failing document's row must carry some message in column 1, while the row after
			// it still gets its own message.
			assertFalse(aba.getRow(1).getCell(1).getStringCellValue().isBlank());
			assertEquals("Consulta de CPF apenas no enriquecimento", aba.getRow(2).getCell(1).getStringCellValue());
		}
	}

	private void pedirECompletar() throws Exception {
		UI.getCurrent().navigate(EnriquecimentoView.class);
		String nome = "camp" + System.nanoTime();
		String doc = ClienteTests.cnpj();
		TextField txtNome = _get(TextField.class, s -> s.withLabel("Nome Campanha"));
		_setValue(txtNome, nome);
		@SuppressWarnings("unchecked")
		MultiSelectComboBox<String> lista = _get(_get(ListField.class, s -> s.withLabel("CNPJ")), MultiSelectComboBox.class);
		lista.setItems(doc);
		lista.setValue(Set.of(doc));
		_click(processarDaCampanha(txtNome));

		// Waits until the request has been sent and the batch has its remote id saved.
		ClienteTests.await(() -> jdbc.queryForObject(
				"select count(*) from enriquecimento where nome_arquivo=? and data_stone_id is not null", Integer.class, nome) == 1);
		Long id = jdbc.queryForObject("select id from enriquecimento where nome_arquivo=?", Long.class, nome);
		Enriquecimento e = enriquecimentoRepository.findById(id).orElseThrow();
		assertEquals(StatusProcessoEnum.NA_FILA, e.getStatusAnalise());

		MockHttpServletResponse recusado = webhook("errado", e.getDataStoneId());
		// A wrong token must get 403 and leave the batch untouched for the valid call below.
		assertEquals(403, recusado.getStatus());
		Thread.sleep(2500);
		// The valid token is read from the same configuration that the webhook checks.
		MockHttpServletResponse res = webhook(configurationsService.get(ConfigurationEnum.TOKEN_WEBHOOK_DATA_STONE).getValor(),
				e.getDataStoneId());
		assertTrue(new JSONObject(res.getContentAsString()).getBoolean("success"), res.getContentAsString());

		e = enriquecimentoRepository.findById(id).orElseThrow();
		// The observacao is passed as the message, so a failure shows the batch's own reason.
		assertEquals(StatusProcessoEnum.FINALIZADO, e.getStatusAnalise(), e.getObservacao());
		assertFalse(e.getUrlArquivo() == null || e.getUrlArquivo().isBlank());
		// Completion must create exactly one client for the document in estrutura 1 and exactly
		// one provider record.
		assertEquals(1, jdbc.queryForObject("select count(*) from cliente where cpf_cnpj=? and estrutura_id=1", Integer.class, doc));
		assertEquals(1, jdbc.queryForObject("select count(*) from data_stone where cpf_cnpj=?", Integer.class, doc));
	}

	private MockHttpServletResponse webhook(String token, Integer id) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/webhook-datastone");
		req.addHeader("Host", "localhost:8080");
		req.addParameter("token", token);
		req.setContentType("application/json");
		// The body carries only the remote id and a "done" status.
		req.setContent(new JSONObject().put("id", id).put("status", "done").toString().getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse res = new MockHttpServletResponse();
		filterMain.doFilter(req, res, new MockFilterChain());
		return res;
	}

	/** The "Processar" button of the card that holds the campaign name (the upload card has one too). */
	private Button processarDaCampanha(Component campo) {
		Component c = campo;
		while (c.getParent().isPresent()) {
			c = c.getParent().get();
			List<Button> l = _find(c, Button.class, s -> s.withText("Processar"));
			if (!l.isEmpty()) {
				return l.get(0);
			}
		}
		throw new AssertionError("no Processar button");
	}
}
