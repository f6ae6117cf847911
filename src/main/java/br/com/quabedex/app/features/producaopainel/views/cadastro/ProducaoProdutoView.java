/*
 * A dialog that lists the products linked to one production line and lets the user link more or
 * remove them. The origin and category boxes narrow the products offered in the multi-select,
 * through povoaProdutos and getDados. The add button inserts the selected products after
 * confirmation, skipping any that are already linked. The grid loads rows lazily from pps using
 * the name filter, and both single and bulk deletion depend on the delete permission. When linha
 * is null, the dialog only shows a notification and gets no content.
 */
package br.com.quabedex.app.features.producaopainel.views.cadastro;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoProdutos;
import br.com.quabedex.app.features.producaopainel.service.ProducaoProdutosService;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.TextRenderer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

public class ProducaoProdutoView extends Dialog implements SecurityContext{

	private static final long serialVersionUID = 1L;
	private final ProdutoService ps;
	private final ProducaoLinhas linha;
	private final EstruturaUsuario eu;
	private final ProducaoProdutosService pps;
	/**
	 * These are fields rather than locals because povoaProdutos and getDados read their current
	 * values whenever a filter changes.
	 */
	private MultiComboBox<Produto> cbProduto;
	private ComboBox<ProdutoCategoria> cbCategoria;
	private ComboBox<ProdutoOrigem> cbOrigem;

	public ProducaoProdutoView(EstruturaUsuario eu, ProducaoLinhas linha, ProducaoProdutosService pps, ProdutoService ps) {
		this.ps = ps;
		this.eu = eu;
		this.linha = linha;
		this.pps = pps;
		createContent();
	}

	private void createContent() {
		// Returning here skips sizing and every component, so later code that calls
		// this.linha.getNome() is never reached with a null line.
		if (linha == null) {
			UIUtils.showNotification("Linha esta nula");
			return;
		}
		setWidth("600px");
		setHeight("650px");
		GridCrud<ProducaoProdutos> crud = new GridCrud<>(ProducaoProdutos.class);
		
		this.cbProduto = new MultiComboBox<Produto>("Produto");
		this.cbProduto.setWidth("80%");
		this.cbProduto.setItemLabelGenerator(Produto::getNomeAndCategoriaAndOrigem);
		this.cbOrigem = new ComboBox<ProdutoOrigem>("Origem", ProdutoOrigem.values());
		this.cbOrigem.setItemLabelGenerator(Enum::name);
		this.cbOrigem.setWidth("80%");
		// Only a non-null origin refreshes the offered products; clearing the box leaves the
		// previous list in place until another choice is made.
		this.cbOrigem.addValueChangeListener(e ->{
			if(e.getValue() != null) {
				povoaProdutos();
			}
		});
		// Categories are loaded once for the user's structure when the dialog opens, so categories
		// added later are not offered until it is reopened.
		this.cbCategoria = new ComboBox<ProdutoCategoria>("Categoria",  ps.getByEstrutura(eu.getEstrutura()));
		this.cbCategoria.setItemLabelGenerator(ProdutoCategoria::getNome);
		this.cbCategoria.setWidth("80%");
		this.cbCategoria.addValueChangeListener(e ->{
			if(e.getValue() != null) {
				povoaProdutos();
			}
		});
		Button add = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar Produto");
		add.addClickListener(e ->{
			Set<Produto> produtos;
			// With nothing selected, the insert falls back to every product matching the current
			// filters through getDados. For example, with an origin chosen and no category, that
			// means all products of that origin.
			if(cbProduto.getValue().size() > 0) {
				produtos = cbProduto.getValue();
			}else {
				produtos = new HashSet<>(getDados(getEstrutura()));
			}
			if(produtos.size() > 0 ) {
				ConfirmationDialog cd = new ConfirmationDialog("Inserir produtos", "Confirma inserção de " + produtos.size() +" ?");
				cd.getCancel().addClickListener(cancel -> cd.close());
				cd.getConfirm().addClickListener(conf ->{
					// Products already linked to this line are skipped. The count in the
					// confirmation message can therefore be larger than the number actually saved:
					// with 5 chosen and 2 already linked, only 3 rows are inserted.
					for(Produto p : produtos) {
						if(pps.getByProducaoLinhaAndProduto(linha, p) != null) {
							continue;
						}
						ProducaoProdutos pp = new ProducaoProdutos();
						pp.setProducaoLinhas(linha);
						pp.setProduto(p);
						pps.save(pp);
					}
					// Clearing the selection and refreshing the grid after the loop shows the new
					// rows and prevents the same choice from being submitted twice.
					cbProduto.clear();
					crud.refreshGrid();
					cd.close();
				});

			}else {
				UIUtils.showNotification("Nao ha produtos selecionados");
			}
		});

		// This must run after cbOrigem and cbCategoria exist, since getDados reads both. With
		// neither set, it offers every product of the structure.
		povoaProdutos();

		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addFilterComponent(filter);

		Button trashAll = UIUtils.createSmallButton("Excluir Todos", "Excluir todos os produtos");
		trashAll.addClickListener(e->{
			ConfirmationDialog cd = new ConfirmationDialog("Exclusão total", "Confirma exclusão de todos os produtos dessa linha?");
			cd.getCancel().addClickListener(cancel -> cd.close());
			cd.getConfirm().addClickListener(conf ->{
				// Removes every product link of this line in one call; the grid is refreshed
				// afterward so it no longer shows the deleted rows.
				pps.deleteByProducaoLinhas(linha);
				crud.refreshGrid();
				cd.close();
			});
		});
		trashAll.setVisible(hasPermission("PAINEL_PRODUCAO_DELETE"));
		crud.getCrudLayout().addToolbarComponent(trashAll);

		// Calling setColumns with no names drops the grid's automatic columns, leaving only the
		// four renderer columns below. Each of them reads through getProduto.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new TextRenderer<>(p-> p.getProduto().getId().toString())).setFlexGrow(0).setWidth("60px").setHeader("Id");
		crud.getGrid().addColumn(new TextRenderer<>(p-> p.getProduto().getNome())).setFlexGrow(0).setWidth("600px").setHeader("Produtos inseridos");
		crud.getGrid().addColumn(new TextRenderer<>(p-> p.getProduto().getCategoria().getNome())).setFlexGrow(0).setWidth("600px").setHeader("Categoria");
		crud.getGrid().addColumn(new TextRenderer<>(p-> p.getProduto().getOrigem().name())).setFlexGrow(0).setWidth("600px").setHeader("Origem");

		// New rows come only from the add button above, so the crud's own add and update buttons
		// are hidden.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(hasPermission("PAINEL_PRODUCAO_DELETE"));
		crud.setCrudListener(new LazyCrudListener<ProducaoProdutos>() {
			private static final long serialVersionUID = 1L;
			@Override
			public DataProvider<ProducaoProdutos, Void> getDataProvider() {
				// The fetch and the count both pass the current filter text, so the page contents
				// and the total stay consistent. The count is narrowed to int.
				return DataProvider.fromCallbacks(query -> pps.getProdutos(linha, filter.getValue(), 
						new OffsetBasedPageRequest(query)).stream(),
						query -> (int) pps.countProdutos(linha, filter.getValue()));
			}

			@Override
			@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
			public ProducaoProdutos add(ProducaoProdutos pl) {
				return null;		
			}

			@Override
			@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
			public ProducaoProdutos update(ProducaoProdutos pl) {
				return null;
			}

			@Override
			@HasPermissionMethod("PAINEL_PRODUCAO_DELETE")
			public void delete(ProducaoProdutos pp) {
				pps.delete(pp);
			}
		});	
		// Every change to the filter text re-runs the fetch and the count above.
		filter.addValueChangeListener(e-> crud.refreshGrid());
		Button fechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar");
		fechar.addClickListener(e ->close());
		add(UIUtils.createHeader("Configurações produtos linha: "+ this.linha.getNome()), 
				this.cbOrigem, this.cbCategoria,
				new HorizontalContainer(this.cbProduto, add),
				new VerticalContainer(crud, fechar));
	}

	private void povoaProdutos() {
		// Replaces the whole item list of the multi-select with the filtered products for eu's
		// structure.
		this.cbProduto.setItems(getDados(eu.getEstrutura()));	
	}

	private List<Produto> getDados(Estrutura e) {
		// Chooses one of four service queries depending on which of origin and category are set.
		// When both are empty, it falls back to all products of the structure.
		if(cbOrigem.getValue() != null && cbCategoria.getValue() != null ) {
			return ps.getProdutosByOrigemAndCategoria(e,cbOrigem.getValue(), cbCategoria.getValue());
		}else if (cbOrigem.getValue() != null && cbCategoria.getValue() == null) {
			return ps.getProdutosByOrigem(e, cbOrigem.getValue());
		}else if (cbOrigem.getValue() == null && cbCategoria.getValue() != null) {
			return ps.getProdutosByCategoria(e, cbCategoria.getValue());
		}
		return ps.getProdutos(e);
	}
}
