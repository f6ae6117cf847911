/*
 * Builds an Excel report of campaign items from a stored xlsx template, writing one row per item
 * on the template's Exportacao sheet. It uploads the workbook under a random file name and returns
 * whatever the storage upload returns. Any failure surfaces as a BusinessException carrying the
 * original message.
 */
package br.com.quabedex.app.features.marketing.service;

import br.com.quabedex.app.features.marketing.model.MarketingItem;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class MarketingExportacao implements Serializable {

	private static final long serialVersionUID = 1L;

	public String exportar(List<MarketingItem> lista) {
		InputStream is = null;
		Workbook xls = null;
		try {

			is = StorageUtil.getObjectModelo("ExportacaoMarketing-v1.xlsx");

			xls = new XSSFWorkbook(is);

			Sheet aba = xls.getSheet("Exportacao");

			CellStyle styleCellDouble = xls.createCellStyle();
			styleCellDouble.setDataFormat((short) 2);

			// Rows start at index 1, leaving the template's first row as it is; for three items,
			// rows 1 to 3 are written.
			int linha = 1;
			Row row;

			for (MarketingItem p : lista) {
				row = aba.createRow(linha);
				row.createCell(0).setCellValue(p.getNumero());
				row.createCell(1).setCellValue(p.getStatus().name());
				// When a send, read or receipt time is missing, the cell gets an empty string
				// instead of a formatted date.
				row.createCell(2).setCellValue(p.getDataHoraEnvio() == null ? "" : p.getDataHoraEnvio().format(FormatDate.DATETIME_BR.toDTF()));
				row.createCell(3).setCellValue(p.getDataHoraLeitura() == null ? "" : p.getDataHoraLeitura().format(FormatDate.DATETIME_BR.toDTF()));
				row.createCell(4).setCellValue(p.getDataHoraRecebimento() == null ? "" : p.getDataHoraRecebimento().format(FormatDate.DATETIME_BR.toDTF()));
				row.createCell(5).setCellValue(p.getRespostas());
				row.createCell(6).setCellValue(p.getErro());
				linha++;
			}

			// A UUID file name gives each export its own stored object, so it does not overwrite
			// an earlier one.
			String nomeArquivo = HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(xls);

			return StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.create("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").toString(), isOutput);

		} catch (Exception e) {
			throw new BusinessException(e.getMessage());
		} finally {
			// Closes the workbook and then the template stream; any error raised while closing is
			// swallowed, so it cannot replace the returned value or the BusinessException.
			try {
				if (xls != null) {
					xls.close();
				}
				is.close();
				lista = null;
				xls = null;
				is = null;
			} catch (Exception e) {

			}
		}

	}

}
