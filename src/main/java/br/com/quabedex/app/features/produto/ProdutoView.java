/*
 * Lists, edits and exports the products of the current structure type through a GridCrud whose
 * toolbar holds a name filter, a category combo and an active/inactive radio group. Each of these
 * three controls refreshes the grid on change, and the lazy data provider reads all three on every
 * page and count query. The export reads the same three values, so it follows what the toolbar
 * selects. Form fields come from the crud form factory, with custom combos for origem and
 * categoria, and the add, update and delete buttons are shown according to permissions.
 */
package br.com.quabedex.app.features.produto;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.produto.dto.ProdutoDTO;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.repository.ProdutoRepository;
import br.com.quabedex.app.features.produto.service.ProdutoCategoriaService;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.CurrencyUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "produtos", layout = MainLayout.class)
@PageTitle("Produtos")
@RolesAllowed("MASTER")
public class ProdutoView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final ProdutoRepository pr;

	private final ProdutoService produtoService;

	private final ProdutoCategoriaService pcs;

	/**
	 * One instance per view; createContent configures it on attach, and the toolbar listeners
	 * refresh it.
	 */
	private final GridCrud<Produto> crud = new GridCrud<>(Produto.class);

	/**
	 * Toolbar filter loaded with the structure's categories; its value, null while nothing is
	 * chosen, goes straight to the repository and to the export query.
	 */
	private final ComboBox<ProdutoCategoria> cbCategoriaFilter = new ComboBox<>("Categoria");

	/**
	 * Holds "Ativo" or "Inativo"; both queries and the export turn it into a boolean by comparing
	 * with "Ativo", so "Inativo" means ativo = false.
	 */
	private final RadioButtonGroup<String> rbAtivo = new RadioButtonGroup<String>();

	private final TextField filter = new TextField();

	private final Button btnExportacao = UIUtils.createExportButton("Exportar");

	/**
	 * Form field for the product's categoria, kept apart from the toolbar filter combo.
	 */
	private final ComboBox<ProdutoCategoria> cbCategoria = new ComboBox<>("categoria");

	private final DownloadDialog dd = new DownloadDialog();

	@Autowired
	public ProdutoView(ProdutoRepository pr, ProdutoCategoriaService pcs, ProdutoService produtoService) {
		this.pr = pr;
		this.produtoService = produtoService;
		this.pcs = pcs;
		// Registered once in the constructor, not in createContent, which runs on each attach.
		btnExportacao.addClickListener(e -> exportar());
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		if (autenticado() && isMaster()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	private Component createContent() {
		// Category choices are read when the content is built, not on each grid refresh.
		cbCategoriaFilter.setItems(pcs.getByEstrutura(getEstrutura()));
		cbCategoriaFilter.setItemLabelGenerator(ProdutoCategoria::getNome);
		cbCategoriaFilter.addValueChangeListener(e -> crud.refreshGrid());

		rbAtivo.setItems("Ativo", "Inativo");
		// Starting at Ativo makes the first load list active products only.
		rbAtivo.setValue("Ativo");
		rbAtivo.addValueChangeListener(e -> crud.refreshGrid());

		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addToolbarComponent(new HorizontalContainer(filter, cbCategoriaFilter, rbAtivo, btnExportacao));
		crud.getAddButton().setText("Adicionar");
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNome())))
				.setHeader("Nome").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getAtivo() ? "SIM" : "NÃO")).setHeader("ATIVO");
		crud.getGrid().addColumns("origem", "descricao", "valor", "descontoPrateleira", "valorAdicional");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getEstruturaTipo().getNome())).setHeader("EstruturaTipo");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getCategoria().getNome())).setHeader("Categoria");
		crud.getGrid()
				.addColumn(new TextRenderer<>(p -> p.getSomaQuantidade() ? "Sim" : "Não")).setHeader("Soma QTDE");
		// A null compromissoMensal shows as Não, the same as false.
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getCompromissoMensal() != null && p.getCompromissoMensal() ? "Sim" : "Não")).setHeader("Comp Mensal");
		crud.getGrid().setColumnReorderingAllowed(true);
		crud.getCrudFormFactory().setUseBeanValidation(true);
		// The listed order is the form's field order; quantosMegas and apareceProposta are
		// editable but have no grid column.
		crud.getCrudFormFactory().setVisibleProperties("nome", "origem", "descricao", "valor", "descontoPrateleira",
				"valorAdicional", "categoria", "somaQuantidade", "quantosMegas", "apareceProposta", "compromissoMensal", "ativo");
		crud.getCrudFormFactory().setFieldProvider("origem", () -> {
			var cbOrigem = new ComboBox<ProdutoOrigem>();
			// Offers every ProdutoOrigem constant, labelled by its enum name.
			cbOrigem.setItems(Arrays.asList(ProdutoOrigem.values()));
			cbOrigem.setItemLabelGenerator(Enum::name);
			return cbOrigem;
		});

		// CategoriaProdutoSelect
		cbCategoria.setItems(new ListDataProvider<>(pcs.getByEstrutura(getEstrutura())));
		cbCategoria.setItemLabelGenerator(ProdutoCategoria::getNome);
		// The same cbCategoria instance is returned for every add and edit form, so its items stay
		// the ones loaded above.
		crud.getCrudFormFactory().setFieldProvider("categoria", () -> cbCategoria);

		// Aplicando verificação de permissões
		crud.getAddButton().setVisible(hasPermission("PRODUTO_SAVE"));
		// These use the same permission names as the HasPermissionMethod annotations below:
		// PRODUTO_SAVE for add and update, PRODUTO_DELETE for delete.
		crud.getUpdateButton().setVisible(hasPermission("PRODUTO_SAVE"));
		crud.getDeleteButton().setVisible(hasPermission("PRODUTO_DELETE"));

		crud.setCrudListener(new LazyCrudListener<Produto>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<Produto, Void> getDataProvider() {
				// Both callbacks pass the same four filter values, so the count agrees with the
				// rows the paged query returns. The query is scoped by the structure type, not by
				// the structure itself.
				return DataProvider.fromCallbacks(
						query -> pr.findByEstruturaTipoAndNomeContainsAndCategoriaAndAtivo(
										getEstrutura().getEstruturaTipo(),
										filter.getValue(),
										cbCategoriaFilter.getValue(),
										rbAtivo.getValue().equals("Ativo"),
										new OffsetBasedPageRequest(query)
								).stream(),
						query -> (int) pr.countByEstruturaTipoAndNomeContainsAndCategoriaAndAtivo(
								getEstrutura().getEstruturaTipo(),
								filter.getValue(),
								cbCategoriaFilter.getValue(),
								rbAtivo.getValue().equals("Ativo")
						)
				);
			}

			@Override
			@HasPermissionMethod("PRODUTO_SAVE")
			public Produto add(Produto item) {
				// Produtos exclusivos ficam vinculados à estrutura; caso contrário a estrutura fica nula
				if (getEstrutura().getEstruturaTipo().isProdutoExclusivo()) {
					item.setEstrutura(getEstrutura());
				}
				// Every new product gets the structure type, whether or not it was linked to the
				// structure above.
				item.setEstruturaTipo(getEstrutura().getEstruturaTipo());
				return pr.save(item);
			}

			@Override
			@HasPermissionMethod("PRODUTO_SAVE")
			public Produto update(Produto item) {
				return pr.save(item);
			}

			@Override
			@HasPermissionMethod("PRODUTO_DELETE")
			public void delete(Produto item) {
				pr.delete(item);
			}
		});

		filter.addValueChangeListener(e -> crud.refreshGrid());

		return crud;
	}

	private void exportar() {
		// Takes the current toolbar values at click time, so the export matches the grid's
		// filters; the last argument is passed as null.
		List<ProdutoDTO> produtos = produtoService.buscarProdutos(
				getEstrutura().getEstruturaTipo(), filter.getValue(),
				cbCategoriaFilter.getValue(),
				rbAtivo.getValue().equals("Ativo"),
				null
		);
		// Try-with-resources closes both the template stream and the workbook, even when filling
		// or uploading fails.
		try (
			// Carga do Modelo de Arquivo
			InputStream isModelo = StorageUtil.getObjectModelo("ExportacaoProdutos.xlsx");
			// Objeto que representará o XLS
			Workbook appXls = new XSSFWorkbook(isModelo)) {
			// Acesso de Escrita
			Sheet aba = appXls.getSheet("Exportacao");
			// Escrevendo dados em Planilha
			int ind = 1;
			// Rows start at index 1, so row 0 of the Exportacao sheet stays as the template has
			// it; the third product, for example, lands in row 3.
			for (ProdutoDTO p : produtos) {
				Row row = aba.createRow(ind);
				row.createCell(0).setCellValue(p.getEstruturaTipo());
				row.createCell(1).setCellValue(p.getAtivo() ? "Ativo" : "Inativo");
				row.createCell(2).setCellValue(p.getNome());
				row.createCell(3).setCellValue(p.getCategoria());
				// Columns 4 and 5 hold CurrencyUtil's conversion of valor and descontoPrateleira
				// rather than the raw values.
				row.createCell(4).setCellValue(CurrencyUtil.toCurrency(p.getValor()));
				row.createCell(5).setCellValue(CurrencyUtil.toCurrency(p.getDescontoPrateleira()));
				row.createCell(6).setCellValue(p.getSomaQuantidade());
				row.createCell(7).setCellValue(p.getCompromissoMensal());
				row.createCell(8).setCellValue(p.getOrigem());
				// Incrementando Linha de Escritura
				ind = ind + 1;
			}
			// The stored object is named by HashUtil.getUUI() plus .xlsx, while the dialog offers
			// the fixed name ExportacaoProdutos.xlsx.
			String nomeArquivo =  HashUtil.getUUI() + ".xlsx";
			InputStream isOutput = InputStreamUtil.workbookToInputStream(appXls);
			// The string returned by the upload is what the download dialog receives to locate the
			// file.
			String hash = StorageUtil.uploadObjectInputStream(nomeArquivo, ContentType.MULTIPART_FORM_DATA.toString(), isOutput);
			dd.open(hash, "ExportacaoProdutos.xlsx", true);
		} catch (Exception e) {
			// A failure at any step shows its message, and the download dialog is not opened.
			UIUtils.showError(e.getMessage());
		}
	}

}
