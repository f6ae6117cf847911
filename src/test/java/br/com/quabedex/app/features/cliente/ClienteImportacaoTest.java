/*
 * Drives the client import screen end to end through Karibu and checks the result in the cliente
 * table over JDBC. Each import builds a one-row xlsx in memory with Apache POI, uploads it, links
 * three system columns to the sheet's headers and confirms twice. The test imports twice with the
 * same document and a new name, so the second run must update the existing row rather than add
 * one.
 */
package br.com.quabedex.app.features.cliente;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.importacao.ImportacaoColunas;
import br.com.quabedex.app.components.importacao.ImportacaoExcel;
import br.com.quabedex.app.features.cliente.view.ClienteImportacaoView;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.upload.Upload;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Client import (route "importacao-cliente"): an uploaded sheet with its columns linked creates
 * the clients of the estrutura with name and tags, and a second import of the same CNPJ updates it
 * (job 22).
 */
class ClienteImportacaoTest extends KaribuTest {

	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void planilhaVinculadaCriaEAtualizaClientes() throws Exception {
		loginMaster();
		// A fresh CNPJ per run keeps rows from earlier runs out of the queries below, which filter
		// only by document and estrutura 1.
		String doc = ClienteTests.cnpj();
		// The nanoTime suffix makes the tag unique, so the exact match on the tags column cannot
		// hit a tag left by another test.
		String tag = "imp" + System.nanoTime();
		importar(doc, "IMPORTADA " + doc, tag);
		Map<String, Object> c = jdbc.queryForMap("select nome, tags from cliente where cpf_cnpj=? and estrutura_id=1", doc);
		assertEquals("IMPORTADA " + doc, c.get("nome"));
		// Tags are read back with a leading "#": a tag "imp123" passed in the sheet is expected as
		// "#imp123".
		assertEquals("#" + tag, c.get("tags"));

		// The list assertion fails if the second import inserted a second row or kept the old
		// name.
		importar(doc, "RENOMEADA " + doc, tag);
		assertEquals(List.of("RENOMEADA " + doc),
				jdbc.queryForList("select nome from cliente where cpf_cnpj=? and estrutura_id=1", String.class, doc));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void importar(String doc, String nome, String tag) throws Exception {
		// Navigating on each call gives every import a fresh view with its own upload and grids.
		UI.getCurrent().navigate(ClienteImportacaoView.class);
		UploadKt._upload(_get(Upload.class), "clientes.xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(doc, nome, tag));
		ImportacaoExcel ie = _get(ImportacaoExcel.class);
		// The first grid found inside ImportacaoExcel is taken as the system columns and the
		// second as the file headers, so vincular depends on this search order.
		List<Grid> grids = _find(ie, Grid.class);
		vincular(grids.get(0), grids.get(1), "CNPJ", "Documento");
		vincular(grids.get(0), grids.get(1), "NOME", "Razao");
		vincular(grids.get(0), grids.get(1), "TAGS", "Etiquetas");
		// The import needs both clicks: the component's confirm button opens a ConfirmationDialog,
		// and only its confirm button runs the import.
		_click(ie.getBtnConfirmar());
		_click(_get(ConfirmationDialog.class).getConfirm());
	}

	private static void vincular(Grid<ImportacaoColunas> colunas, Grid<ImportacaoColunas> arquivo, String coluna, String cabecalho) {
		// One row is selected in each grid and then the pair is linked. The header names passed in
		// must match the header cells written by xlsx exactly.
		GridKt._findAll(colunas).stream().filter(c -> c.getNome().equals(coluna)).forEach(colunas::select);
		GridKt._findAll(arquivo).stream().filter(c -> c.getNome().equals(cabecalho)).forEach(arquivo::select);
		_click(_get(Button.class, spec -> spec.withText("Vincular")));
	}

	private static byte[] xlsx(String doc, String nome, String tag) throws Exception {
		// Try-with-resources closes the workbook and stream once the bytes are taken. Row 0 holds
		// the headers and row 1 holds the single client.
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XSSFSheet sh = wb.createSheet("Planilha1");
			Row h = sh.createRow(0);
			h.createCell(0).setCellValue("Documento");
			h.createCell(1).setCellValue("Razao");
			h.createCell(2).setCellValue("Etiquetas");
			Row r = sh.createRow(1);
			r.createCell(0).setCellValue(doc);
			r.createCell(1).setCellValue(nome);
			r.createCell(2).setCellValue(tag);
			wb.write(out);
			return out.toByteArray();
		}
	}
}
