/*
 * Integration test that loads the portability cron from a CSV in storage, then checks the lookup
 * screen one number at a time and as an uploaded batch spreadsheet. Only one of two numbers
 * sharing a suffix is listed in the CSV, so the screen must report data for the first and none for
 * the second. The batch runs in the background: the test polls resumo_abr_file until the status
 * leaves PROCESSANDO, then opens the resulting workbook from storage. button finds a button by its
 * text or tooltip.
 */
package br.com.quabedex.app.features.resumoAbr;

import br.com.quabedex.app.features.cobranca.CobrancaTestSupport;
import br.com.quabedex.app.features.storage.StorageUtil;

import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Portability: the PORTABILIDADE cron loads the base from a storage file, and "Consultar
 * Portabilidade" (ResumoAbrView) looks numbers up one by one and as a batch spreadsheet filled from
 * its template (gaps/cobranca.md jobs 33, 38).
 */
class PortabilidadeTest extends CobrancaTestSupport {

	private static Button button(String text) {
		return _get(Button.class, s -> s.withPredicate(b -> text.equals(b.getText())
				|| (b.getTooltip() != null && text.equals(b.getTooltip().getText()))));
	}

	/** Jobs 33, 38 / slip 8: the cron's base answers the single lookup and the batch file. */
	@Test
	void baseDoCronAtendeConsultaIndividualELote() throws Exception {
		// The nanoTime remainder is padded to 8 digits (1234567 becomes 01234567), so both numbers
		// have 11 digits and differ only in their prefix. The suffix also makes the file names
		// unique.
		String sufixo = String.format("%08d", System.nanoTime() % 100_000_000L);
		String portado = "119" + sufixo;
		String semPortar = "219" + sufixo;
		String arquivo = "portabilidade-" + sufixo + ".csv";
		// A header line and one data row: the number, an operator name and a portability
		// timestamp.
		StorageUtil.uploadObjectByteArray(arquivo, ("telefone;operadora;data\n" + portado + ";VIVO;2024-03-05 10:00:00\n")
				.getBytes(StandardCharsets.UTF_8));
		JSONObject r = cron("PORTABILIDADE", "file", arquivo);
		assertTrue(r.getBoolean("success"), r.toString());
		// The stored number is queried as a Long, so the string is converted before binding.
		assertEquals(1, jdbc.queryForObject("select count(*) from portabilidade where telefone=?", Integer.class,
				Long.valueOf(portado)));

		loginMaster();
		UI.getCurrent().navigate("oportunidade/portabilidade");
		TextField telefone = _get(TextField.class, s -> s.withLabel("Telefone (DDD + número)"));
		_setValue(telefone, portado);
		_click(button("Consultar portabilidade"));
		// The result Span sits next to the phone field, found by its Telefone: prefix. It is
		// reused for the second lookup, which rewrites its text.
		Span resultado = _get(telefone.getParent().get(), Span.class, s -> s.withPredicate(sp -> sp.getText() != null
				&& sp.getText().startsWith("Telefone:")));
		// The stored timestamp is shown as a day/month/year date.
		assertEquals("Telefone: " + portado + " - Operadora: VIVO - Portabilidade: 05/03/2024", resultado.getText());
		_setValue(telefone, semPortar);
		_click(button("Consultar portabilidade"));
		assertEquals("Telefone: " + semPortar + " - Sem Informações", resultado.getText());

		String planilha = "abr" + sufixo + ".xlsx";
		// The batch spreadsheet holds both numbers in the first column, one per row, with no
		// header.
		UploadKt._upload(_get(Upload.class), planilha,
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(portado, semPortar));
		_click(button("Iniciar processamento"));
		// Waits up to 60 for the file record to leave PROCESSANDO, then requires FINALIZADO and
		// prints the row if it differs.
		waitUntil(() -> jdbc.queryForObject("select count(*) from resumo_abr_file where nome_arquivo like ?"
				+ " and status_processo<>'PROCESSANDO'", Integer.class, "%" + sufixo + "%") == 1, 60);
		Map<String, Object> lote = jdbc.queryForMap("select status_processo, url_arquivo from resumo_abr_file"
				+ " where nome_arquivo like ?", "%" + sufixo + "%");
		assertEquals("FINALIZADO", lote.get("status_processo"), lote.toString());
		try (XSSFWorkbook wb = new XSSFWorkbook(StorageUtil.getObject(lote.get("url_arquivo").toString()))) {
			XSSFSheet aba = wb.getSheetAt(0);
			// The result has a header row followed by the ported number only. Row 2 is absent, so
			// the number without data is left out.
			assertEquals(portado, aba.getRow(1).getCell(0).getStringCellValue());
			assertEquals("VIVO", aba.getRow(1).getCell(1).getStringCellValue());
			assertEquals(null, aba.getRow(2));
		}
	}

	/**
	 * Builds an in-memory workbook with one number per row in the first column and returns its
	 * bytes.
	 */
	private static byte[] xlsx(String... telefones) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XSSFSheet aba = wb.createSheet();
			for (int i = 0; i < telefones.length; i++) {
				aba.createRow(i).createCell(0).setCellValue(telefones[i]);
			}
			wb.write(out);
			return out.toByteArray();
		}
	}
}
