/*
 * Feeds small workbooks built with CommonTestSupport.xlsx to HandlerExcel and compares the
 * returned sets.
 */
package br.com.quabedex.app.features.shared.handle;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.CommonTestSupport;

import java.io.ByteArrayInputStream;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Spreadsheets read by the bulk screens: column A as a set of digits, and CEP + number pairs.
 */
class HandlerExcelTest extends KaribuTest {

	@Test
	void firstColumnBecomesASetOfDigits() {
		// Row by row: the "CNPJ" header has no digits and is dropped, and the formatted and plain
		// forms of one number turn into the same digits and merge. The row with a null A cell is
		// skipped, so two values remain.
		byte[] xlsx = CommonTestSupport.xlsx(new String[] { "CNPJ", "obs" }, new String[] { "11.222.333/0001-81", "x" },
				new String[] { "11222333000181" }, new String[] { null, "sem A" }, new String[] { "45.997.418/0001-53" });
		assertEquals(Set.of("11222333000181", "45997418000153"),
				new HandlerExcel().getValueFirstColumn(new ByteArrayInputStream(xlsx)));
	}

	@Test
	void cepVariantReadsCepAndNumero() {
		// "01310-100" and "01310100" merge into one pair, and a missing number becomes "SN". The
		// "CEP","NUMERO" header row is left out even when it comes last. Comparing the sets relies
		// on HandlerCepNumero's equals and hashCode.
		byte[] xlsx = CommonTestSupport.xlsx(new String[] { "01310-100", "1000" }, new String[] { "01310100", "1000" },
				new String[] { "04538133", null }, new String[] { "CEP", "NUMERO" });
		assertEquals(Set.of(new HandlerCepNumero("01310100", "1000"), new HandlerCepNumero("04538133", "SN")),
				new HandlerExcel().getFilterCep(new ByteArrayInputStream(xlsx)));
	}
}
