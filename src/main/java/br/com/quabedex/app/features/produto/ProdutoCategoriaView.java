/*
 * Shows a grid-based CRUD screen for the product categories of the current structure, and builds
 * it only when the user is authenticated and master. The lazy listener fills the grid through
 * paged service calls scoped by getEstrutura(), and switches to name-filtered calls when the
 * filter text is not blank. Typing in the filter triggers refreshGrid, and the callbacks read the
 * field's current value on each page or count request.
 */
package br.com.quabedex.app.features.produto;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.service.ProdutoCategoriaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "produtos-categoria", layout = MainLayout.class)
@PageTitle("Categoria de Produtos")
@RolesAllowed("MASTER")
public class ProdutoCategoriaView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final ProdutoCategoriaService pcs;

	/**
	 * Created anew by each createContent call; it is a field so the filter listener can refresh
	 * it.
	 */
	private GridCrud<ProdutoCategoria> crud;

	@Autowired
	public ProdutoCategoriaView(ProdutoCategoriaService pcs) {
		this.pcs = pcs;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// When either check fails no content is set, so the view shows only the notification.
		if (autenticado() && isMaster()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		crud = new GridCrud<>(ProdutoCategoria.class);
		var filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addFilterComponent(filter);
		crud.getAddButton().setText("Adicionar");
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNome())))
				.setHeader("Nome").setFlexGrow(0).setWidth("250px");
		crud.getCrudFormFactory().setUseBeanValidation(true);
		crud.getCrudFormFactory().setVisibleProperties("nome", "visivelPainel");
		crud.setCrudListener(new LazyCrudListener<ProdutoCategoria>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ProdutoCategoria, Void> getDataProvider() {
				// Null or blank text, for example "  ", selects the unfiltered calls.
				// OffsetBasedPageRequest turns the grid query's offset and limit into the page
				// request, and each count is narrowed from long to int.
				return filter.getValue() == null || filter.getValue().isBlank()
						? DataProvider.fromCallbacks(
								query -> pcs.getByEstrutura(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
								query -> (int) pcs.countByEstrutura(getEstrutura()))
						: DataProvider.fromCallbacks(
								query -> pcs.getByEstruturaAndNomeContains(getEstrutura(), filter.getValue(),
										new OffsetBasedPageRequest(query)).stream(),
								query -> (int) pcs.countByEstruturaAndNomeContains(getEstrutura(), filter.getValue()));
			}

			@Override
			public ProdutoCategoria add(ProdutoCategoria item) {
				// Every new category gets the structure's type; only exclusive-product types also
				// tie it to the structure itself.
				item.setEstruturaTipo(getEstrutura().getEstruturaTipo());
				if (getEstrutura().getEstruturaTipo().isProdutoExclusivo()) {
					item.setEstrutura(getEstrutura());
				}
				return pcs.save(item);
			}

			@Override
			public ProdutoCategoria update(ProdutoCategoria item) {
				return pcs.save(item);
			}

			@Override
			public void delete(ProdutoCategoria item) {
				// Any exception from the delete is caught here and shown as a notification instead
				// of propagating.
				try {
					pcs.delete(item);
				} catch (Exception e) {
					showNotification(
							"Erro ao deletar, verifique se não há produtos vinculados a esta categoria");
				}
			}
		});

		filter.addValueChangeListener(e -> crud.refreshGrid());

		return crud;
	}

}
