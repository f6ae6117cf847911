/*
 * Drives the WhatsApp contacts import screen headlessly: a two-row .xlsx is uploaded, then columns
 * are linked one at a time and the confirm button is tried before and after every expected link
 * exists. The first Grid found under ImportacaoExcel is taken as the expected columns and the
 * second as the file's header cells, so the test depends on that order.
 */
package br.com.quabedex.app.components.importacao;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.CommonTestSupport;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.upload.Upload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The column linking of the import screens (here importacao-whatsapp): header cells of the uploaded
 * .xlsx are linked to the expected columns; a mandatory column left unlinked blocks the import.
 */
class ImportacaoExcelTest extends KaribuTest {

	/**
	 * Rows are matched by displayed name, so the helper works whatever row a column or header sits
	 * on; with no match nothing new is selected in that grid, and the button is clicked anyway.
	 */
	private static void vincular(Grid<ImportacaoColunas> colunas, Grid<ImportacaoColunas> arquivo, String coluna, String cabecalho) {
		for (int i = 0; i < GridKt._size(colunas); i++) {
			if (GridKt._get(colunas, i).getNome().equals(coluna)) {
				colunas.select(GridKt._get(colunas, i));
			}
		}
		for (int i = 0; i < GridKt._size(arquivo); i++) {
			if (GridKt._get(arquivo, i).getNome().equals(cabecalho)) {
				arquivo.select(GridKt._get(arquivo, i));
			}
		}
		_click(_get(Button.class, spec -> spec.withText("Vincular")));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void headerCellsAreLinkedAndAnUnlinkedMandatoryColumnWarns() throws Exception {
		loginMaster();
		UI.getCurrent().navigate("importacao-whatsapp");
		byte[] xlsx = CommonTestSupport.xlsx(new String[] { "Nome do contato", null, "Celular" },
				new String[] { "Ana", null, "11987654321" });
		UploadKt._upload(_get(Upload.class), "contatos.xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx);
		ImportacaoExcel ie = _get(ImportacaoExcel.class);
		List<Grid> grids = _find(ie, Grid.class);
		Grid<ImportacaoColunas> colunas = grids.get(0);
		Grid<ImportacaoColunas> arquivo = grids.get(1);

		vincular(colunas, arquivo, "NOME", "Nome do contato");
		_click(ie.getBtnConfirmar());
		assertTrue(CommonTestSupport.notifications().contains("Há colunas obrigatorias não vinculadas"),
				CommonTestSupport.notifications());

		vincular(colunas, arquivo, "NUMERO", "Celular");
		// Positions are indexes of the header cell in the file: "Nome do contato" is at 0 and
		// "Celular" at 2, with index 1 being the null cell; columns never linked map to null.
		Map<String, Integer> esperado = new HashMap<>();
		esperado.put("NUMERO", 2);
		esperado.put("NOME", 0);
		esperado.put("CPF-CNPJ", null);
		esperado.put("FUNCAO", null);
		esperado.put("EMAIL", null);
		assertEquals(esperado, ie.getPosicoes());
		// Both named headers are linked and the grid ends empty, so the null header cell was never
		// listed as a linkable header.
		assertEquals(0, GridKt._size(arquivo));
		assertTrue(ie.isValido());
		try (XSSFWorkbook wb = new XSSFWorkbook(ie.getContent())) {
			assertEquals("11987654321", wb.getSheetAt(0).getRow(1).getCell(2).getStringCellValue());
		}
	}
}
