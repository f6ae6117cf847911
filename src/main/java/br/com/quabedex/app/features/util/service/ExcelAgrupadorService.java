/*
 * Groups the rows of the first sheet of an uploaded .xlsx workbook by the value of one column. It
 * then builds a "Resultado" sheet with one row per group and uploads the whole workbook, returning
 * the URL that StorageUtil gives back. processar works in two passes: it reads every data row into
 * a map keyed by group value, then writes the header, the grouped rows and a trailing concatenated
 * column from that map. An error inside one row is logged and that row is skipped; any other error
 * becomes a BusinessException.
 */
package br.com.quabedex.app.features.util.service;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.util.ExcellUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.XLSUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExcelAgrupadorService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The map hm holds, for each group value, the cell texts of the first row seen with that
	 * value, keyed by column index. Later rows with the same value only append to the columns
	 * named in colsAgrupar. Example with separador "; ": rows (A, x) and (A, y), grouped on the
	 * first column with the second listed, give A -> "x; y".
	 */
	public String processar(InputStream is, String agrupador, Set<String> colsAgrupar, List<String> colsContatenar, String separador) {
		separador = separador == null || separador.isEmpty() ? "\n" : separador;

		String hashFileName = HashUtil.getUUI() + ".xlsx";
		Integer indexAgrupador = XLSUtil.getIndexByName(agrupador);
		HashMap<String, HashMap<Integer, String>> hm = new HashMap<String, HashMap<Integer, String>>();

		try {
			Workbook xls = new XSSFWorkbook(is);
			Sheet aba = xls.getSheetAt(0);
			Sheet aba2 = xls.createSheet("Resultado");

			// Row 0 is read as the header, so data starts at 1. A missing row throws inside the
			// inner try and is only logged.
			for (int i = 1; i <= aba.getLastRowNum(); i++) {
				try {
					Row row = aba.getRow(i);

					Cell cellN = row.getCell(indexAgrupador);

					if (!hm.containsKey(ExcellUtil.getValueString(cellN))) {
						HashMap<Integer, String> colunas = new HashMap<>();
						for (int x = 0; x < row.getLastCellNum(); x++) {
							try {
								colunas.put(x, ExcellUtil.getValueString(row.getCell(x)));
							} catch (Exception e) {
							}
						}

						hm.put(ExcellUtil.getValueString(cellN), colunas);
					} else {
						HashMap<Integer, String> cols = hm.get(ExcellUtil.getValueString(cellN));
						for (String s : colsAgrupar) {
							String conteudo = cols.get(XLSUtil.getIndexByName(s));
							conteudo = (conteudo == null ? "" : conteudo + separador) + ExcellUtil.getValueString(row.getCell(XLSUtil.getIndexByName(s)));
							cols.put(XLSUtil.getIndexByName(s), conteudo);
						}
						hm.put(ExcellUtil.getValueString(cellN), cols);
					}

				} catch (Exception e) {
					LoggerFactory.getLogger(ExcelAgrupadorService.class).error(e.getMessage());
				}
			}

			// Grava o resultado
			Row rowHeadOrigin = aba.getRow(0);

			Row rowHead = aba2.createRow(0);
			for (int x = 0; x < rowHeadOrigin.getLastCellNum(); x++) {
				rowHead.createCell(x).setCellValue(ExcellUtil.getValueString(rowHeadOrigin.getCell(x)));
			}
			rowHead.createCell(rowHeadOrigin.getLastCellNum()).setCellValue("Colunas concatenadas");

			int indRow = 1;
			// Groups are written in HashMap iteration order, not in source row order.
			for (Map.Entry<String, HashMap<Integer, String>> ind : hm.entrySet()) {
				Row row = aba2.createRow(indRow);
				// colunas
				int indCell = 0;
				for (Map.Entry<Integer, String> index : ind.getValue().entrySet()) {
					Cell c = row.createCell(indCell);
					c.setCellValue(index.getValue());
					indCell++;
				}

				String concat = "";
				for (String c : colsContatenar) {
					try {
						// Each part is the source header text, a space and the value already
						// written in the result row at that column, e.g. "Cidade Recife". A
						// failure, such as a non-text cell, drops only that part.
						String parte = rowHeadOrigin.getCell(XLSUtil.getIndexByName(c)).getStringCellValue() + " " + row.getCell(XLSUtil.getIndexByName(c)).getStringCellValue();
						if (!concat.isEmpty())
							concat += separador;
						concat += parte;
					} catch (Exception e) {
					}
				}

				row.createCell(rowHeadOrigin.getLastCellNum()).setCellValue(concat);
				indRow++;
			}

			String url = "";
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				// The whole workbook is written, so the uploaded file holds the source sheet
				// followed by "Resultado".
				xls.write(baos);
				url = StorageUtil.uploadObjectByteArray(hashFileName, ContentType.create("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").toString(), baos.toByteArray());
			}

			aba = null;
			xls.close();

			return url;

		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		}

	}

}
