package br.com.quabedex.commons;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;

/**
 * Spreadsheet helpers: column letters and null-safe cell reading.
 */
public class XLSUtil {

	/**
	 * The column letters A..Z, then AA..ZZ.
	 */
	public List<String> getColuns() {
		List<String> colunas = new ArrayList<>();
		for (char c = 'A'; c <= 'Z'; c++) {
			colunas.add(String.valueOf(c));
		}
		for (char c1 = 'A'; c1 <= 'Z'; c1++) {
			for (char c2 = 'A'; c2 <= 'Z'; c2++) {
				colunas.add("" + c1 + c2);
			}
		}
		return colunas;
	}

	/**
	 * Zero-based index of a column letter: "A" gives 0, "AA" gives 26.
	 */
	public static Integer getIndexByName(String letter) {
		int index = 0;
		for (char c : letter.trim().toUpperCase(Locale.ROOT).toCharArray()) {
			index = index * 26 + (c - 'A' + 1);
		}
		return index - 1;
	}

	/**
	 * The cell's text as shown (cached value for formulas), trimmed; "" for a missing row or cell.
	 */
	public static String getString(Row row, int index) {
		Cell cell = row == null ? null : row.getCell(index);
		if (cell == null) {
			return "";
		}
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
			case STRING:
				return cell.getStringCellValue().trim();
			case NUMERIC:
				return new DataFormatter(Locale.forLanguageTag("pt-BR")).formatRawCellContents(cell.getNumericCellValue(),
						cell.getCellStyle().getDataFormat(), cell.getCellStyle().getDataFormatString()).trim();
			case BOOLEAN:
				return String.valueOf(cell.getBooleanCellValue());
			default:
				return "";
		}
	}

	/**
	 * The cell's number; text is parsed in either decimal style; ZERO when empty or not a number.
	 */
	public static BigDecimal getDecimal(Row row, int index) {
		Cell cell = row == null ? null : row.getCell(index);
		if (cell == null) {
			return BigDecimal.ZERO;
		}
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		try {
			if (type == CellType.NUMERIC) {
				return BigDecimal.valueOf(cell.getNumericCellValue());
			}
			if (type == CellType.STRING) {
				String text = cell.getStringCellValue().replaceAll("[^\\d,.\\-]", "");
				return text.isEmpty() || text.equals("-") ? BigDecimal.ZERO : CurrencyUtil.parse(text);
			}
		} catch (RuntimeException e) {
			return BigDecimal.ZERO;
		}
		return BigDecimal.ZERO;
	}
}
