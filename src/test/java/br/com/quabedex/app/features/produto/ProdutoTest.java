/*
 * UI tests for the product list and category screens, driven through Karibu against the Vaadin
 * views. The setup creates a category and two products for structure 1: one product in the new
 * category and one in the generic category. It then logs in as master, opens the products route
 * and filters by the unique suffix, so each test sees only these two products. Tests narrow the
 * grid by category, export the filtered list, or add a category on its own screen and check that
 * the product combo box offers it.
 */
package br.com.quabedex.app.features.produto;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoCategoriaService;
import br.com.quabedex.app.features.produto.service.ProdutoService;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.TextField;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Products and categories (jobs 10-12) on the master's screens: the grid with and without a
 * category chosen, the export of the filtered products, and a new category offered to products.
 */
class ProdutoTest extends KaribuTest {

	@Autowired
	private ProdutoService produtoService;

	@Autowired
	private ProdutoCategoriaService categoriaService;

	@Autowired
	private EstruturaService estruturaService;

	/**
	 * nanoTime makes names unique across runs against the same database, so the name filter
	 * isolates this test's products.
	 */
	private final String sufixo = String.valueOf(System.nanoTime());

	private ProdutoCategoria categoria;

	@BeforeEach
	void produtos() {
		var acme = estruturaService.getById(1L);
		categoria = new ProdutoCategoria();
		categoria.setNome("Cat " + sufixo);
		categoria.setVisivelPainel(true);
		// The category takes the structure type of structure 1, the same structure the products
		// are created under.
		categoria.setEstruturaTipo(acme.getEstruturaTipo());
		categoria = categoriaService.save(categoria);
		produtoService.getAndCreate(null, acme, ProdutoOrigem.NEOCRM, categoria, "Plano A " + sufixo, "teste");
		produtoService.getAndCreate(null, acme, ProdutoOrigem.NEOCRM, categoriaService.getCategoriaGenerica(acme),
				"Plano B " + sufixo, "teste");
		loginMaster();
		UI.getCurrent().navigate("produtos");
		// Typing the suffix into the name filter leaves exactly the two products created above in
		// the grid.
		_setValue(_get(TextField.class, spec -> spec.withPlaceholder("Filtrar por nome")), sufixo);
	}

	@Test
	@SuppressWarnings("unchecked")
	void semCategoriaAGradeListaTodosEComCategoriaSoOsDela() {
		Grid<Produto> grid = _get(Grid.class);
		assertEquals(2, GridKt._size(grid));

		ComboBox<ProdutoCategoria> cb = _get(ComboBox.class, spec -> spec.withLabel("Categoria"));
		_setValue(cb, categoria);
		// Choosing the new category drops Plano B, which sits in the generic category.
		assertEquals(1, GridKt._size(grid));
		assertEquals("Plano A " + sufixo, GridKt._get(grid, 0).getNome());
	}

	@Test
	void exportarGeraAPlanilhaDosProdutosFiltrados() throws Exception {
		_click(_get(Button.class, spec -> spec.withText("Exportar")));

		// The export is offered as a download link named after the file, and its bytes are fetched
		// without a browser.
		byte[] arquivo = DownloadKt._download(_get(Anchor.class, spec -> spec.withText("ExportacaoProdutos.xlsx")));
		try (Workbook xls = new XSSFWorkbook(new ByteArrayInputStream(arquivo))) {
			Sheet aba = xls.getSheet("Exportacao");
			// A last row index of 2 means a header plus the two filtered products. Their order is
			// not fixed, so the row for Plano A is picked by the name in column 2.
			assertEquals(2, aba.getLastRowNum());
			Row a = aba.getRow(1).getCell(2).getStringCellValue().startsWith("Plano A") ? aba.getRow(1) : aba.getRow(2);
			assertEquals("VIVO", a.getCell(0).getStringCellValue());
			// Columns 1, 2, 3 and 8 carry the status, the name, the category and the origin given
			// when the product was created.
			assertEquals("Ativo", a.getCell(1).getStringCellValue());
			assertEquals("Plano A " + sufixo, a.getCell(2).getStringCellValue());
			assertEquals("Cat " + sufixo, a.getCell(3).getStringCellValue());
			assertEquals("NEOCRM", a.getCell(8).getStringCellValue());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void categoriaIncluidaNaTelaApareceNoComboDeProdutos() {
		UI.getCurrent().navigate("produtos-categoria");
		_click(_get(Button.class, spec -> spec.withText("Adicionar")));
		Dialog form = _get(Dialog.class);
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Nome")), "Nova " + sufixo);
		// Ticks the form's only checkbox. The save button is then taken as the first button whose
		// text does not begin with cancel, whatever its exact label.
		_setValue(_get(form, Checkbox.class), true);
		List<Button> botoes = _find(form, Button.class);
		_click(botoes.stream().filter(b -> !b.getText().toLowerCase().startsWith("cancel")).findFirst().orElseThrow());

		UI.getCurrent().navigate("produtos");
		ComboBox<ProdutoCategoria> cb = _get(ComboBox.class, spec -> spec.withLabel("Categoria"));
		// Navigating back builds the view again, so the combo box lists the categories as they
		// stand after the save.
		assertTrue(cb.getListDataView().getItems().anyMatch(c -> c.getNome().equals("Nova " + sufixo)));
	}
}
