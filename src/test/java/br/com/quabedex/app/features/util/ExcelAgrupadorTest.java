/*
 * Tests ExcelAgrupadorService.processar on workbooks built in memory. The helper planilha writes a
 * "Dados" sheet with a header row, and linha fills each row. The test passes column A as the key,
 * B as the joined column, a list of concatenated columns and "<BR>" as the separator. It then
 * opens the returned key's object through StorageUtil and reads the "Resultado" sheet.
 */
package br.com.quabedex.app.features.util;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.service.ExcelAgrupadorService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Excel grouping (job 19): rows sharing a key, be it text, a number or a formula, become one row
 * of the "Resultado" sheet with the chosen column joined by the separator.
 */
class ExcelAgrupadorTest extends KaribuTest {

	@Autowired
	private ExcelAgrupadorService service;

	@Test
	void agrupaChavesDeTextoNumeroEFormula() throws Exception {
		// Rows 1 and 2 share the number 7, rows 3 and 4 the formula 3+4, and row 5 is alone with
		// "b".
		byte[] planilha = planilha(aba -> {
			linha(aba, 1, 7.0, "v1", "o1");
			linha(aba, 2, 7.0, "v2", "o2");
			// linha first writes "3+4" as text; setCellFormula then turns the key cell into a
			// formula.
			linha(aba, 3, "3+4", "v3", "o3").getCell(0).setCellFormula("3+4");
			linha(aba, 4, "3+4", "v4", "o4").getCell(0).setCellFormula("3+4");
			linha(aba, 5, "b", "v5", "o5");
		});

		String chave = service.processar(new ByteArrayInputStream(planilha), "A", Set.of("B"), List.of("C"), "<BR>");

		try (Workbook xls = new XSSFWorkbook(StorageUtil.getObject(chave))) {
			Sheet resultado = xls.getSheet("Resultado");
			assertEquals("Colunas concatenadas", resultado.getRow(0).getCell(3).getStringCellValue());
			List<String> valores = new ArrayList<>();
			for (int i = 1; i <= resultado.getLastRowNum(); i++) {
				valores.add(resultado.getRow(i).getCell(1).getStringCellValue());
			}
			// Sorting makes the check independent of the order in which groups are written.
			valores.sort(null);
			// Each shared key joins its B values, e.g. v1 and v2 become "v1<BR>v2", and the single
			// row stays "v5".
			assertEquals(List.of("v1<BR>v2", "v3<BR>v4", "v5"), valores);
		}
	}

	@Test
	void primeiraLinhaCurtaDoGrupo() throws Exception {
		// The group's first row has only its key cell, so its B and C cells do not exist.
		byte[] planilha = planilha(aba -> {
			linha(aba, 1, "k");
			linha(aba, 2, "k", "v2", "o2");
		});

		String chave = service.processar(new ByteArrayInputStream(planilha), "A", Set.of("B"), List.of("A"), "<BR>");

		try (Workbook xls = new XSSFWorkbook(StorageUtil.getObject(chave))) {
			Row row = xls.getSheet("Resultado").getRow(1);
			assertEquals("v2", row.getCell(1).getStringCellValue());
			// With A as the concatenated column, the result cell reads "Chave k", the header
			// followed by the value.
			assertEquals("Chave k", row.getCell(3).getStringCellValue(), "under 'Colunas concatenadas'");
		}
	}

	/** A "Dados" sheet with the header Chave, Valor, Obs and the rows that {@code linhas} adds. */
	private static byte[] planilha(Consumer<Sheet> linhas) throws Exception {
		try (Workbook xls = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet aba = xls.createSheet("Dados");
			linha(aba, 0, "Chave", "Valor", "Obs");
			linhas.accept(aba);
			xls.write(out);
			return out.toByteArray();
		}
	}

	private static Row linha(Sheet aba, int i, Object... valores) {
		Row row = aba.createRow(i);
		for (int c = 0; c < valores.length; c++) {
			// A Double becomes a numeric cell; every other value is cast to String, so passing any
			// other type throws ClassCastException.
			if (valores[c] instanceof Double d) {
				row.createCell(c).setCellValue(d);
			} else {
				row.createCell(c).setCellValue((String) valores[c]);
			}
		}
		return row;
	}
}
