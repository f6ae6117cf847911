/*
 * Turns an uploaded XLSX invoice diagnosis into rows of a caller-supplied target workbook. convert
 * reads the "Diagnóstico de Contratações" sheet, builds one AnaliseFaturaItem per row through
 * getItem, writes each to the "Consolidado" sheet through setRow, then attaches the collected
 * items to the AnaliseFatura. setDetalhamento works on its own, copying fields of a
 * semicolon-separated text stream into "Detalhamento Completo". Both only add rows to appXls;
 * saving or closing it stays with the caller.
 */
package br.com.quabedex.app.features.analisefatura.service.oribt;

import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFaturaItem;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.XLSUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class OrbitToSystem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Source rows are read from index 7 and output rows written from index 2, the output index
	 * advancing only for accepted rows, so blank source rows leave no gaps. Any failure, including
	 * a missing sheet (getSheet returns null), surfaces as a BusinessException with the original
	 * message, and the source workbook is closed in every case.
	 */
	public void convert(final AnaliseFatura af, final InputStream isOrbit, final HashMap<String, String> planos, final Workbook appXls) {
		Workbook visionXls = null;
		try {
			visionXls = new XSSFWorkbook(isOrbit);

			Sheet abaOrbit = visionXls.getSheet("Diagnóstico de Contratações");
			Sheet abaSystemConsolidado = appXls.getSheet("Consolidado");

			Set<AnaliseFaturaItem> itens = new HashSet<AnaliseFaturaItem>();
			AnaliseFaturaItem item;
			Row row;
			int indRow = 2;
			// getLastRowNum is the zero-based index of the last row, hence the inclusive bound.
			for (int i = 7; i <= abaOrbit.getLastRowNum(); i++) {
				row = abaOrbit.getRow(i);

				// A row becomes an item only when its first column, the line number, has text.
				if (!XLSUtil.getString(row, 0).isBlank()) {

					item = getItem(row, planos);
					item.setAnaliseFatura(af);
					setRow(abaSystemConsolidado, indRow, item);

					itens.add(item);

					indRow++;

					row = null;
					item = null;

				}
			}

			// The new set replaces whatever item set the AnaliseFatura held before.
			af.setItens(itens);

			abaOrbit = null;
			abaSystemConsolidado = null;
			itens = null;

		} catch (Exception e) {
			throw new BusinessException("Erro ao converter fatura: " + e.getMessage());
		} finally {
			try {
				visionXls.close();
				visionXls = null;
			} catch (Exception e2) {
			}
		}
	}

	public void setDetalhamento(final InputStream isOrbit, final Workbook appXls) throws Exception {
		String csv = InputStreamUtil.toString(isOrbit, Charset.forName("iso-8859-1"));

		Sheet abaSystem = appXls.getSheet("Detalhamento Completo");

		Row systemRow;

		int linhaSystem = 1;

		String[] arr = csv.split("\n");

		for (int i = 1; i < arr.length; i++) {
			try {
				String[] colunas = arr[i].split(";");
				// The first line with fewer than 20 fields ends the copy, so later lines are
				// ignored. Since String.split drops trailing empty fields, a line ending in empty
				// fields can count as short.
				if (colunas.length < 20)
					break;
				
				systemRow = abaSystem.createRow(linhaSystem);

				systemRow.createCell(0).setCellValue(colunas[0].replace("\"", ""));
				systemRow.createCell(1).setCellValue(colunas[3].replace("\"", ""));
				systemRow.createCell(2).setCellValue(colunas[4].replace("\"", ""));
				systemRow.createCell(3).setCellValue(colunas[5].replace("\"", ""));
				systemRow.createCell(4).setCellValue(colunas[6].replace("\"", ""));
				systemRow.createCell(5).setCellValue(colunas[7].replace("\"", ""));

				systemRow.createCell(6).setCellValue(colunas[10].replace("\"", ""));
				systemRow.createCell(7).setCellValue(colunas[11].replace("\"", ""));

				systemRow.createCell(8).setCellValue(colunas[15].replace("\"", ""));
				systemRow.createCell(9).setCellValue(colunas[16].replace("\"", ""));
				systemRow.createCell(10).setCellValue(colunas[17].replace("\"", ""));
				systemRow.createCell(11).setCellValue(colunas[18].replace("\"", ""));
				systemRow.createCell(12).setCellValue(colunas[19].replace("\"", ""));
				// Field 20 is optional: a 21-field line puts it in column 13, while a 20-field
				// line leaves that column empty.
				systemRow.createCell(13).setCellValue(colunas.length > 20 ? colunas[20].replace("\"", "") : "");

				linhaSystem++;
				systemRow = null;
				colunas = null;

			} catch (Exception e) {

			}

		}

		arr = null;
		csv = null;
		abaSystem = null;

	}

	/**
	 * Fills the fixed 14-column "Consolidado" layout, writing consumption as "SIM" or "NÃO" and
	 * every amount as a double.
	 */
	private void setRow(final Sheet aba, final int row, final AnaliseFaturaItem item) {
		Row rowSystem = aba.createRow(row);
		rowSystem.createCell(0).setCellValue(item.getNumero());
		rowSystem.createCell(1).setCellValue(item.isTemConsumo() ? "SIM" : "NÃO");

		rowSystem.createCell(2).setCellValue(item.getPlanoNome());
		rowSystem.createCell(3).setCellValue(item.getPlanoValor().doubleValue());
		rowSystem.createCell(4).setCellValue(item.getValorDesconto().doubleValue());

		rowSystem.createCell(5).setCellValue(item.getAparelhoNome());
		rowSystem.createCell(6).setCellValue(item.getAparelhoValor().doubleValue());

		rowSystem.createCell(7).setCellValue(item.getDadosLocal().doubleValue());
		rowSystem.createCell(8).setCellValue(item.getDadosInter().doubleValue());
		rowSystem.createCell(9).setCellValue(item.getVozLocal().doubleValue());
		rowSystem.createCell(10).setCellValue(item.getVozLd().doubleValue());
		rowSystem.createCell(11).setCellValue(item.getVozInter().doubleValue());

		rowSystem.createCell(12).setCellValue(item.getOutrosValor().doubleValue());
		rowSystem.createCell(13).setCellValue(item.getValorTotal().doubleValue());
	}

	/**
	 * Maps fixed source columns to item fields. Some fields sum two columns: outrosValor adds
	 * columns 10 and 12, and vozInter adds 35 and 36, so 3.50 and 1.25 give 4.75.
	 */
	private AnaliseFaturaItem getItem(final Row row, final HashMap<String, String> planos) {
		AnaliseFaturaItem item = new AnaliseFaturaItem();

		item.setNumero(XLSUtil.getString(row, 0));

		item.setAparelhoNome(XLSUtil.getString(row, 7).replace("--", ""));
		item.setAparelhoValor(XLSUtil.getDecimal(row, 8));

		item.setDadosInter(XLSUtil.getDecimal(row, 37));
		item.setDadosLocal(XLSUtil.getDecimal(row, 29));
		item.setOutrosValor(XLSUtil.getDecimal(row, 10).add(XLSUtil.getDecimal(row, 12)));

		String p = XLSUtil.getString(row, 3);
		// A plan text shorter than 10 characters is replaced by the planos entry keyed by the
		// number's digits. With no such entry, the plan name becomes null.
		if (p.length() < 10) {
			p = planos.get(StringUtil.numbersOnly(item.getNumero()));
		}
		item.setPlanoNome(p);
		item.setPlanoValor(XLSUtil.getDecimal(row, 4));
		item.setValorTotal(XLSUtil.getDecimal(row, 39));
		item.setValorDesconto(XLSUtil.getDecimal(row, 6));

		item.setVozInter(XLSUtil.getDecimal(row, 35).add(XLSUtil.getDecimal(row, 36)));
		item.setVozLd(XLSUtil.getDecimal(row, 23));
		item.setVozLocal(XLSUtil.getDecimal(row, 19));

		// Any positive usage value, such as 0.75, counts as consumption.
		item.setTemConsumo(item.getDadosInter().signum() > 0 || item.getDadosLocal().signum() > 0 || item.getVozInter().signum() > 0 || item.getVozLd().signum() > 0 || item.getVozLocal().signum() > 0);

		return item;
	}

}
