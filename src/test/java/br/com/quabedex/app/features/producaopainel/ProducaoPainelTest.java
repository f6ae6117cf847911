/*
 * Integration tests for the production panel service and its HTTP integration endpoints. Each test
 * starts from a fresh ProducaoFixture built in dados, which sets up a structure, its registers and
 * one panel named with the fixture suffix. Tests then add orders through the fixture and read
 * results in one of two ways: from asynchronous service callbacks, polled with aguardar, or from
 * CSV bodies written by FilterMain. The helpers below read the integration tokens from the
 * database and send mock POST requests straight into the filter. They also count panels by name
 * and structure, so the duplication checks can poll until the background work finishes.
 */
package br.com.quabedex.app.features.producaopainel;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoReturnType;
import br.com.quabedex.app.features.producaopainel.service.ProducaoIntegracaoLogService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.util.ExcellUtil;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static br.com.quabedex.app.features.producaopainel.ProducaoFixture.aguardar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Production panel (jobs 1-6, 20, 21): the query with its line/column sums and date window, the
 * export to the template, duplicate/replicate/delete of a panel with its lines and columns, and
 * the integration APIs v1 (hourly limit) and v2 (header aligned with the rows) through FilterMain.
 */
class ProducaoPainelTest extends KaribuTest {

	@Autowired
	private ProducaoPainelService service;

	@Autowired
	private FilterMain filterMain;

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private UsuarioService usuarioService;

	@Autowired
	private ProducaoIntegracaoLogService logService;

	private ProducaoFixture f;

	/**
	 * Today's date in ISO form, yyyy-MM-dd, used as both ends of the date window so only orders
	 * dated today fall inside it.
	 */
	private final String hoje = LocalDate.now().toString();

	@BeforeEach
	void dados() {
		// Chains the structure and its registers before the panel is created; later tests reach
		// the panel through f.painel.
		f = new ProducaoFixture(ctx).estrutura().cadastros();
		f.painel("Painel " + f.sufixo, true);
	}

	@Test
	void consultaSomaItensDaMesmaLinhaEColunaDentroDoPeriodo() {
		// Today's order has two items, 2 × 10 and 3 × 5.5, so the expected card sums quantity 2 +
		// 3 = 5 and value 20 + 16.5 = 36.5. The second order is a month old and must fall outside
		// the window; otherwise the totals would be 12 and 736.5.
		f.pedido("A" + f.sufixo, LocalDate.now(), 2, "10", 3, "5.5");
		f.pedido("B" + f.sufixo, LocalDate.now().minusMonths(1), 7, "100");

		AtomicReference<List<ProducaoDTO>> dados = new AtomicReference<>();
		// getDados hands its result to the last argument instead of returning it, so the list is
		// captured in an AtomicReference and polled until it is non-null.
		service.getDados(f.painel, hoje, hoje, ProducaoReturnType.GERAL, null, new HashSet<>(), new HashSet<>(), f.eu,
				true, dados::set);
		List<ProducaoDTO> cards = aguardar(dados::get, d -> d != null);

		// Both items share one line and one column, so they collapse into a single card.
		assertEquals(1, cards.size());
		assertEquals("Linha", cards.get(0).getNomeLinha());
		assertEquals("Coluna", cards.get(0).getNomeColuna());
		assertEquals(5, cards.get(0).getQuantidade());
		assertEquals(36.5, cards.get(0).getValor(), 0.001);
	}

	@Test
	void exportacaoGravaNoStorageAPlanilhaDoModeloComAsLinhas() throws Exception {
		// One order of 2 × 10. Its value of 20 must appear in the exported row, read back as 20.0,
		// 20 or 20,00 depending on how the cell was written.
		f.pedido("E" + f.sufixo, LocalDate.now(), 2, "10");

		AtomicReference<String> chave = new AtomicReference<>();
		// The export callback receives a storage key rather than the data, so the test polls for
		// the key and then reads the workbook back from storage.
		service.getDadosExportacao(f.painel, hoje, hoje, ProducaoReturnType.EXPORTACAO, null, new HashSet<>(),
				new HashSet<>(), f.eu, true, chave::set);
		String key = aguardar(chave::get, k -> k != null);

		try (Workbook gerado = new XSSFWorkbook(StorageUtil.getObject(key));
				Workbook modelo = new XSSFWorkbook(StorageUtil.getObjectModelo("ExportacaoProducaoVivo-v10.xlsx"))) {
			Sheet aba = gerado.getSheet("Exportacao");
			// The generated sheet must keep the template's header row unchanged. A last row index
			// of 1 then means the header plus exactly one data row.
			assertEquals(celulas(modelo.getSheet("Exportacao").getRow(0)), celulas(aba.getRow(0)));
			assertEquals(1, aba.getLastRowNum());
			List<String> linha = celulas(aba.getRow(1));
			assertTrue(linha.contains("E" + f.sufixo), linha.toString());
			assertTrue(linha.contains("20.0") || linha.contains("20") || linha.contains("20,00"), linha.toString());
		}
	}

	@Test
	void duplicarReplicarEExcluirLevamLinhasEColunas() {
		// The name is read first because the copy is later looked up as "Copy " plus this name,
		// and the panel itself is deleted further down.
		String nome = f.painel.getNome();
		// A second fixture with its own structure but no registers or panel, used as the structure
		// where the replicated panel must appear.
		ProducaoFixture outra = new ProducaoFixture(ctx).estrutura();

		// With the third argument true, the panel is copied inside its own structure under a "Copy
		// " prefix. With false, it reappears under the same name in the second fixture's
		// structure, as the two polls below check.
		service.duplicarPainel(service.getById(f.painel.getId()), f.eu, true, false);
		// The copy is made in the background, so the count is polled until it reaches one.
		aguardar(() -> contar("Copy " + nome, f.estrutura.getId()), n -> n == 1);
		// The copy must carry its line together with the line's product, and its column together
		// with the column's item stage. Each join yields a row only if both parts were copied.
		assertEquals(1, jdbc.queryForObject("select count(*) from producao_linhas l join producao_painel p on "
				+ "l.producao_painel_id=p.id join producao_produtos pp on pp.producao_linhas_id=l.id where p.nome=?",
				Integer.class, "Copy " + nome));
		assertEquals(1, jdbc.queryForObject("select count(*) from producao_colunas c join producao_painel p on "
				+ "c.producao_painel_id=p.id join producao_pedido_item_etapa e on e.producao_colunas_id=c.id where p.nome=?",
				Integer.class, "Copy " + nome));

		service.duplicarPainel(service.getById(f.painel.getId()), f.eu, false, false);
		aguardar(() -> contar(nome, outra.estrutura.getId()), n -> n == 1);

		// Deleting the panel must also remove its lines and columns. This is checked as no rows
		// left pointing at a panel id that no longer exists.
		service.excluirPainel(f.painel, f.eu);
		assertEquals(0, jdbc.queryForObject("select count(*) from producao_painel where nome=?", Integer.class, nome));
		assertEquals(0, jdbc.queryForObject("select count(*) from producao_linhas where nome='Linha' and "
				+ "producao_painel_id not in (select id from producao_painel)", Integer.class));
		assertEquals(0, jdbc.queryForObject("select count(*) from producao_colunas where "
				+ "producao_painel_id not in (select id from producao_painel)", Integer.class));
		// Removes the copy made earlier in this test, which the fixture did not create itself.
		service.excluirPainel(service.getById(jdbc.queryForObject("select id from producao_painel where nome=?",
				Long.class, "Copy " + nome)), f.eu);
	}

	@Test
	void integracaoV1RespondeCsvEUmaVezPorHora() throws Exception {
		// The v1 call takes a plain date window; the v2 call takes a load time window instead.
		// Both authenticate with the structure and user tokens read from the database.
		f.pedido("I" + f.sufixo, LocalDate.now(), 2, "10");
		JSONObject json = new JSONObject().put("tokenEstrutura", tokenEstrutura()).put("tokenUsuario", tokenUsuario())
				.put("dataInicial", hoje).put("dataFinal", hoje).put("painelId", f.painel.getId().toString());

		// A header line plus one data line holding the order's quoted name shows that the CSV
		// covers exactly today's order.
		String csv = chamar("/producao-painel-integration", json);
		String[] linhas = csv.split("\n");
		assertEquals(2, linhas.length, csv);
		assertTrue(linhas[1].contains("\"I" + f.sufixo + "\""), csv);

		// Twenty logged calls use up the allowance that applies after 21:00, so the second request
		// below is refused at any time of day.
		if (LocalTime.now().isAfter(LocalTime.of(21, 0))) {
			// after 21:00 up to 20 calls in the hour still pass
			for (int i = 0; i < 20; i++) {
				logService.create(f.estrutura, json.toString(), 0, true, "");
			}
		}
		// The repeated call answers with a JSON error instead of CSV, because the first call of
		// the hour is already on record.
		JSONObject repetida = new JSONObject(chamar("/producao-painel-integration", json));
		assertEquals(false, repetida.getBoolean("success"));
		assertEquals("Ultima consulta a menos de 1 hora", repetida.getString("erro"));
	}

	@Test
	void integracaoV2TemCabecalhoAlinhadoComAsLinhas() throws Exception {
		Pedido p = f.pedido("V" + f.sufixo, LocalDate.now(), 2, "10");
		String csv = csvV2();
		String[] linhas = csv.split("\n");
		assertEquals(2, linhas.length, csv);
		List<String> cabecalho = Arrays.asList(linhas[0].split(";"));
		// A limit of -1 keeps trailing empty fields, so a blank last column still counts and the
		// field count can be compared with the header.
		List<String> valores = Arrays.asList(linhas[1].split(";", -1));
		assertEquals(cabecalho.size(), valores.size(), csv);
		// Fields are looked up by header name rather than by position, so the check holds wherever
		// the columns sit; every field is wrapped in double quotes.
		assertEquals("\"" + p.getCliente().getCpfCnpj() + "\"", valores.get(cabecalho.indexOf("\"Cpf Cnpj\"")), csv);
		assertEquals("\"" + p.getCliente().getNome() + "\"", valores.get(cabecalho.indexOf("\"Nome Cliente\"")), csv);
	}

	@Test
	void integracaoV2AceitaClienteSemCpfEAspasNoNome() throws Exception {
		Pedido p = f.pedido("Q" + f.sufixo, LocalDate.now(), 2, "10");
		// Edits the client row directly, so the CSV sees a null document number and a name
		// containing quotes.
		jdbc.update("update cliente set cpf_cnpj=null, nome=? where id=?", "Cliente \"Q\"", p.getCliente().getId());
		String csv = csvV2();
		String[] linhas = csv.split("\n");
		assertEquals(2, linhas.length, csv);
		List<String> cabecalho = Arrays.asList(linhas[0].split(";"));
		List<String> valores = Arrays.asList(linhas[1].split(";", -1));
		// Quotes inside a field are doubled, so the name Cliente "Q" becomes "Cliente ""Q""" in
		// the CSV. A null document number is reported as PF.
		assertEquals("\"Cliente \"\"Q\"\"\"", valores.get(cabecalho.indexOf("\"Nome Cliente\"")), csv);
		assertEquals("\"PF\"", valores.get(cabecalho.indexOf("\"PJ ou PF\"")), csv);
	}

	private String csvV2() throws Exception {
		// The load window runs from 30 minutes before now to 5 minutes after, which covers the
		// order created just before this call.
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		JSONObject json = new JSONObject().put("tokenEstrutura", tokenEstrutura()).put("tokenUsuario", tokenUsuario())
				.put("dataHoraInicioCarga", LocalDateTime.now().minusMinutes(30).format(fmt))
				.put("dataHoraFimCarga", LocalDateTime.now().plusMinutes(5).format(fmt))
				.put("painelId", f.painel.getId().toString());
		return chamar("/producao-painel-integration-v2", json);
	}

	/**
	 * Drives FilterMain directly with a mock request instead of going through a servlet container.
	 * Host, server name and port are set so the filter sees a complete local request.
	 */
	private String chamar(String uri, JSONObject json) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", uri);
		req.addHeader("Host", "localhost:8080");
		req.setServerName("localhost");
		req.setServerPort(8080);
		req.setContentType("application/json");
		req.setContent(json.toString().getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		filterMain.doFilter(req, resp, new MockFilterChain());
		// Trimming drops the trailing newline, so splitting on line breaks gives no empty last
		// element.
		return resp.getContentAsString(StandardCharsets.UTF_8).trim();
	}

	private String tokenEstrutura() {
		return jdbc.queryForObject("select token_integration from estrutura_complemento where estrutura_id=?",
				String.class, f.estrutura.getId());
	}

	/**
	 * Refreshes the tokens first, then reads the value stored for the fixture's user, so the
	 * request carries the current token.
	 */
	private String tokenUsuario() {
		usuarioService.atualizarToken();
		return jdbc.queryForObject("select token_integration from usuario where id=?", String.class,
				f.eu.getUsuario().getId());
	}

	private int contar(String nome, Long estruturaId) {
		return jdbc.queryForObject("select count(*) from producao_painel where nome=? and estrutura_id=?",
				Integer.class, nome, estruturaId);
	}

	/**
	 * Reads a row as strings up to getLastCellNum, which is one past the last cell index. A
	 * missing cell becomes an empty string, so two rows compare position by position.
	 */
	private static List<String> celulas(Row row) {
		List<String> r = new ArrayList<>();
		for (int i = 0; i < row.getLastCellNum(); i++) {
			r.add(row.getCell(i) == null ? "" : ExcellUtil.getValueString(row.getCell(i)));
		}
		return r;
	}
}
