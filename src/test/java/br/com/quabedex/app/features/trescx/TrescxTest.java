/*
 * Integration tests of the 3CX call feature, run against the application context and database. The
 * dashboard totals and the spreadsheet export are driven through the Karibu-mocked Vaadin UI, the
 * webhook is posted through the main filter, and the purge runs when a structure is deleted. Each
 * test seeds its own TrescxLog and TrescxChamada rows with random days, numbers and years or
 * nanoTime-based names, so its queries in shared tables see only its own data. The webhook test
 * sets an extension on user 1 and clears it again in a finally block.
 */
package br.com.quabedex.app.features.trescx;

import static br.com.quabedex.app.features.marketing.AreaTestSupport.call;
import static br.com.quabedex.app.features.marketing.AreaTestSupport.request;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.features.marketing.AreaKaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaDeleteService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.marketing.AreaTestSupport;
import br.com.quabedex.app.features.trescx.model.TrescxChamada;
import br.com.quabedex.app.features.trescx.model.TrescxLog;
import br.com.quabedex.app.features.trescx.repository.TrescxChamadaRepository;
import br.com.quabedex.app.features.trescx.repository.TrescxLogRepository;
import br.com.quabedex.app.features.trescx.service.TrescxChamadaService;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.TextField;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Map;
import java.util.Random;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockPart;

/**
 * 3CX: the dashboard cards and grid (job 9), the call webhook (job 10), the click-to-call record
 * (job 11) and the structure purge of both tables (job 28).
 */
class TrescxTest extends AreaKaribuTest {

	@Autowired
	private FilterMain filterMain;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private TrescxChamadaService trescxChamadaService;
	@Autowired
	private TrescxLogRepository logRepository;
	@Autowired
	private TrescxChamadaRepository chamadaRepository;
	@Autowired
	private EstruturaDeleteService estruturaDeleteService;

	/**
	 * Supplies the random day offsets, phone suffixes and years that keep each test's rows apart
	 * from other rows in the same tables.
	 */
	private final Random random = new Random();

	@Test
	void dashboardSomaOsTemposEmSegundos() {
		// a day no other test uses, so the cards sum only these two calls of the master
		LocalDate dia = LocalDate.of(1990, 1, 1).plusDays(random.nextInt(3000));
		// Both rows belong to structure-user 1, whose calls the master login below sees on the
		// dashboard.
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		logRepository.save(log(eu, "100", "11999990001", dia.atTime(9, 0), "00:01:30", "00:00:40", "00:02:10"));
		logRepository.save(log(eu, "100", "11999990002", dia.atTime(10, 0), "00:02:00", "00:00:30", "00:02:30"));

		loginMaster();
		UI.getCurrent().navigate("trescx-dashboard");
		_get(DatePicker.class, s -> s.withLabel("Inicio")).setValue(dia);
		_get(DatePicker.class, s -> s.withLabel("Final")).setValue(dia);
		_click(_get(Button.class, s -> s.withText("Pesquisar")));

		// The expected sums trace from the two rows: talking 1:30 + 2:00 = 00:03:30, ring 0:40 +
		// 0:30 = 00:01:10 and total 2:10 + 2:30 = 00:04:40, so the card shows sums and not
		// averages.
		TrescxBoxView card = _get(TrescxBoxView.class);
		String text = AreaTestSupport.text(card);
		assertTrue(text.contains("Ligações 2"), text);
		assertTrue(text.contains("Tempo Falando 00:03:30"), text);
		assertTrue(text.contains("Chamando 00:01:10"), text);
		assertTrue(text.contains("Total 00:04:40"), text);
	}

	@Test
	void exportacaoSegueOFiltroDeDestino() throws Exception {
		LocalDate dia = LocalDate.of(1990, 1, 1).plusDays(random.nextInt(3000));
		// A ten-digit destination: 1144 followed by a value from 100000 to 999998, so no other row
		// on that day is likely to share it.
		String destino = "1144" + (100000 + random.nextInt(899999));
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		logRepository.save(log(eu, "100", destino, dia.atTime(9, 0), "00:01:00", "00:00:10", "00:01:10"));
		logRepository.save(log(eu, "100", "11999990003", dia.atTime(10, 0), "00:01:00", "00:00:10", "00:01:10"));

		loginMaster();
		UI.getCurrent().navigate("trescx-dashboard");
		_get(DatePicker.class, s -> s.withLabel("Inicio")).setValue(dia);
		_get(DatePicker.class, s -> s.withLabel("Final")).setValue(dia);
		// Only the first saved row has this destination, so the filter must narrow the export down
		// to it.
		_get(TextField.class, s -> s.withLabel("Destino")).setValue(destino);
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		// Exportar exposes the workbook through an anchor named Exportacao-3cx.xlsx, which
		// _download reads as bytes without a browser.
		_click(_get(Button.class, s -> s.withText("Exportar")));

		byte[] arquivo = DownloadKt._download(_get(Anchor.class, s -> s.withText("Exportacao-3cx.xlsx")));
		try (Workbook xls = new XSSFWorkbook(new ByteArrayInputStream(arquivo))) {
			Sheet aba = xls.getSheet("Exportacao");
			// getLastRowNum is zero-based, so 1 means a header row plus exactly one data row, and
			// the other call on the same day was left out.
			assertEquals(1, aba.getLastRowNum());
			// The destination is in the fourth column, index 3, of the data row.
			assertEquals(destino, aba.getRow(1).getCell(3).getStringCellValue());
		}
	}

	@Test
	void webhookGravaLigacaoLigaAoClickToCallERecusaRepeticao() throws Exception {
		// A seven-digit extension starting with 7, so the lookup by extension and destination
		// finds only this test's call.
		String ramal = "7" + (100000 + random.nextInt(899999));
		String destino = "1133" + (100000 + random.nextInt(899999));
		// A random year among thirty makes the posted start time distinct between runs, so only
		// this test's second post hits the duplicate check.
		String ano = String.valueOf(1990 + random.nextInt(30));
		// gravarChamada3cx takes the extension from the user, which is how the call record is
		// found by extension below.
		jdbc.update("update usuario set ramal=? where id=1", ramal);
		try {
			EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
			// The click-to-call record has no log attached before any webhook arrives, as the next
			// asserts check.
			trescxChamadaService.gravarChamada3cx(eu, destino, "11222333000181", null);
			TrescxChamada chamada = chamadaRepository.findFirstByRamalAndDestino(ramal, destino).get(0);
			assertNull(chamada.getTrescxLog());
			assertEquals(1L, chamada.getEstruturaUsuario().getId());

			MockMultipartHttpServletRequest r = new MockMultipartHttpServletRequest();
			r.setMethod("POST");
			r.setRequestURI("/webhook-3cx");
			r.setServerName("localhost");
			r.setServerPort(8080);
			r.addHeader("Host", "localhost:8080");
			// Times are posted as the year followed by MMddHHmmss: start 10:00:00, answered
			// 10:00:10, end 10:01:30. Talking is posted directly as 00:01:20.
			Map.of("token", "YOUR_WEBHOOK_TOKEN", "ramal", ramal, "destino", destino, "dataHoraInicio", ano + "0105100000",
					"dataHoraAtendimento", ano + "0105100010", "dataHoraFim", ano + "0105100130", "situacao", "ATENDIDA",
					"talking", "00:01:20").forEach(r::addParameter);
			r.addPart(new MockPart("audio", "ligacao.wav", new byte[] { 1, 2, 3, 4 }));
			// Sent through FilterMain, so the request takes the same path as an HTTP call to
			// /webhook-3cx.
			call(filterMain, r);

			// The log is stored three hours before the posted start, so the 10:00:00 start is
			// looked up as 07:00:00.
			LocalDateTime inicio = LocalDateTime.of(Integer.parseInt(ano), 1, 5, 7, 0, 0);
			TrescxLog log = logRepository.findFirstByRamalAndDestinoAndDataHoraInicio(ramal, destino, inicio);
			assertNotNull(log, "log stored 3 h earlier");
			// Total is end minus start (10:01:30 − 10:00:00 = 1:30) and ring is answered minus
			// start (10 s). Talking is kept as posted.
			assertEquals(LocalTime.of(0, 1, 30), log.getTotal());
			assertEquals(LocalTime.of(0, 0, 10), log.getRing());
			assertEquals(LocalTime.of(0, 1, 20), log.getTalking());
			assertEquals(1L, log.getEstruturaUsuario().getId());
			assertNotNull(log.getHashGravacao());
			// Reloading the call record shows that the webhook linked it to the new log and copied
			// the log's recording hash onto it.
			TrescxChamada ligada = chamadaRepository.findById(chamada.getId()).orElseThrow();
			assertEquals(log.getId(), ligada.getTrescxLog().getId());
			assertEquals(log.getHashGravacao(), ligada.getHashGravacao());

			// A second post with the same extension, destination and start, without audio or an
			// answer time, is refused with a body containing exists.
			MockHttpServletRequest repetida = request("POST", "/webhook-3cx");
			Map.of("token", "YOUR_WEBHOOK_TOKEN", "ramal", ramal, "destino", destino, "dataHoraInicio", ano + "0105100000",
					"dataHoraFim", ano + "0105100130").forEach(repetida::addParameter);
			assertTrue(call(filterMain, repetida).contains("exists"));
		} finally {
			// Runs even when an assert fails, so user 1 is left without an extension for other
			// tests.
			jdbc.update("update usuario set ramal=null where id=1");
		}
	}

	@Test
	void excluirEstruturaApagaChamadasELogs() {
		// nanoTime makes the structure name, email and login unique, so each select below returns
		// exactly one id.
		long n = System.nanoTime();
		jdbc.update("insert into estrutura (ativo, cpf_cnpj, nome, razao_social, estrutura_tipo_id) values (1, ?, ?, ?, 1)",
				AreaTestSupport.cnpj(), "trescx" + n, "TRESCX " + n);
		Long estruturaId = jdbc.queryForObject("select id from estrutura where nome=?", Long.class, "trescx" + n);
		jdbc.update("insert into usuario (confirmado, email, login, master, nome, perfil, sessao_unica, senha, tema, notificacao_na_view, data_cadastro, tags) "
				+ "values (1, ?, ?, 0, 'Trescx', 'COMERCIAL', 0, 'x', 'DARK', 1, '2026-01-01', '')", "t" + n + "@example.com", "t" + n + "@trescx");
		Long usuarioId = jdbc.queryForObject("select id from usuario where login=?", Long.class, "t" + n + "@trescx");
		jdbc.update("insert into estrutura_usuario (ativo, rules, estrutura_id, usuario_id) values (1, '', ?, ?)", estruturaId, usuarioId);
		Long euId = jdbc.queryForObject("select id from estrutura_usuario where usuario_id=?", Long.class, usuarioId);
		// The structure, user and link are inserted with plain SQL and then loaded as an entity
		// for the repositories.
		EstruturaUsuario eu = estruturaUsuarioService.getById(euId);
		TrescxLog log = logRepository.save(log(eu, "200", "1133330000", LocalDateTime.now(), "00:00:10", "00:00:05", "00:00:15"));
		TrescxChamada chamada = new TrescxChamada();
		chamada.setEstruturaUsuario(eu);
		chamada.setRamal("200");
		chamada.setDestino("1133330000");
		chamada.setDataHora(LocalDateTime.now());
		// The call record points at the log, so the purge must remove both rows of the pair.
		chamada.setTrescxLog(log);
		chamada = chamadaRepository.save(chamada);

		// Deleting the structure has to remove the 3CX call and log rows of its users, which both
		// lookups then find gone.
		estruturaDeleteService.deleteEstrutura(estruturaId);

		assertTrue(chamadaRepository.findById(chamada.getId()).isEmpty(), "trescx_chamada row removed");
		assertTrue(logRepository.findById(log.getId()).isEmpty(), "trescx_log row removed");
	}

	/**
	 * Builds an unsaved ATENDIDA log. Talking, ring and total must be HH:mm:ss strings, because
	 * LocalTime.parse throws on any other shape.
	 */
	private TrescxLog log(EstruturaUsuario eu, String ramal, String destino, LocalDateTime inicio, String talking, String ring,
			String total) {
		TrescxLog l = new TrescxLog();
		l.setEstruturaUsuario(eu);
		l.setRamal(ramal);
		l.setDestino(destino);
		l.setStatus("ATENDIDA");
		l.setDataHoraInicio(inicio);
		l.setTalking(LocalTime.parse(talking));
		l.setRing(LocalTime.parse(ring));
		l.setTotal(LocalTime.parse(total));
		return l;
	}
}
