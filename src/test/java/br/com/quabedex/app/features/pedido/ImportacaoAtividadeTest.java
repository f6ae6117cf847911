/*
 * Builds an in-memory spreadsheet with a header row and three document rows, one of which is
 * expected to create nothing. It passes the sheet to the import with a column map and no extra
 * users. The log arrives afterwards as a notification to user 1, so the test polls for it. It then
 * checks that the log names both valid documents and counts exactly two creations. Finally,
 * through the database, it checks the tags and text of the first activity and the owner of the
 * second.
 */
package br.com.quabedex.app.features.pedido;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.service.ImportacaoAtividadeThread;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Activity import (job 24): each valid CPF/CNPJ row of the mapped sheet becomes an activity with
 * its text and tags, invalid documents create nothing, and the log reaches the user as a notification.
 */
class ImportacaoAtividadeTest extends KaribuTest {

	@Autowired
	private ImportacaoAtividadeThread importacao;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void sheetRowsBecomeActivitiesAndTheLogIsNotified() throws Exception {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		String a = PedidoTestData.cnpj();
		String b = PedidoTestData.cnpj();
		String arquivo = "imp" + System.nanoTime() + ".xlsx";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			Sheet sh = wb.createSheet();
			// The first row is the header. The middle data row uses a document that the log
			// assertion expects to produce no activity.
			String[][] linhas = { { "CPF_CNPJ", "NOME", "INFORMAÇÕES ATIVIDADE", "TAGS" },
					{ a, "Empresa A", "info A", "#imp" }, { "12345678000100", "X", "x", "" }, { b, "Empresa B", "info B", "" } };
			for (int r = 0; r < linhas.length; r++) {
				Row row = sh.createRow(r);
				// Four cells per row, matching the four columns in the header.
				for (int c = 0; c < 4; c++) {
					row.createCell(c).setCellValue(linhas[r][c]);
				}
			}
			// The workbook is written to memory before try-with-resources closes it.
			wb.write(out);
		}
		// Maps each header name to its column index. The copy into a HashMap fits
		// processarArquivo's parameter type.
		HashMap<String, Integer> colunas = new HashMap<>(Map.of("CPF_CNPJ", 0, "NOME", 1, "INFORMAÇÕES ATIVIDADE", 2, "TAGS", 3));
		importacao.processarArquivo(colunas, new ByteArrayInputStream(out.toByteArray()), arquivo, master, new ArrayList<EstruturaUsuario>(),
				PedidoTipoEnum.COMERCIAL, true);

		String sql = "select mensagem from notificacoes where estrutura_usuario_id=1 and assunto=?";
		String assunto = "Criando Atividades de COMERCIAL via arquivo " + arquivo;
		PedidoTestData.await(() -> !jdbc.queryForList(sql, String.class, assunto).isEmpty());
		String log = jdbc.queryForObject(sql, String.class, assunto);
		assertTrue(log.contains(a + " criou a atividade") && log.contains(b + " criou a atividade"), log);
		// split with -1 keeps trailing empty pieces, so the count of pieces minus one is the count
		// of occurrences. For example, "a criou a atividade b criou a atividade" splits into 3
		// pieces, giving 2.
		assertEquals(2, log.split("criou a atividade", -1).length - 1, "the invalid document creates nothing: " + log);

		Map<String, Object> pa = PedidoRegrasTest.pedidoDoCliente(jdbc, a);
		assertEquals("#imp", pa.get("tags"));
		assertTrue(pa.get("complementos").toString().contains("info A"));
		// The second row had empty tags, and its activity must still belong to user 1.
		assertEquals(1L, ((Number) PedidoRegrasTest.pedidoDoCliente(jdbc, b).get("estrutura_usuario_id")).longValue());
	}
}
