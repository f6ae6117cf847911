/*
 * Provides a routed CRUD screen for the order tag categories of the current user's structure,
 * built with crudui's GridCrud. The content is built on attach, and only when autenticado()
 * passes; otherwise a notification is shown. The grid shows each name and an ATIVO/INATIVO status
 * and pages lazily through pts, with a total from countCategoria. The add and update buttons need
 * the tag-category save permission, while delete is hidden and its handler does nothing.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.model.PedidoTagsCategoria;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "pedido_tag_categoria", layout = MainLayout.class)
@PageTitle("Cadastro Categoria Tag Atividade")
@RolesAllowed(value = { "PEDIDO_TAG_CATEGORIA_VIEW" })
public class PedidoTagCategoriaView extends ViewFrame implements SecurityContext{
	private static final long serialVersionUID = 1L;
	private final PedidoTagsService pts;
	
	public PedidoTagCategoriaView(PedidoTagsService pts) {
		this.pts = pts;
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Runs on every attach, so each visit rebuilds the crud with the current structure and
		// permissions.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}
	
	private Component createContent() {
		GridCrud<PedidoTagsCategoria> crud = new GridCrud<>(PedidoTagsCategoria.class);
		crud.getAddButton().setText("Adicionar");
		crud.getGrid().setColumns();
		// This column is bound to the bean property "nome" by name, unlike the rendered status
		// column that follows.
		crud.getGrid().addColumn("nome").setFlexGrow(0).setWidth("380px");
		crud.getGrid().addColumn(new TextRenderer<PedidoTagsCategoria>((ItemLabelGenerator<PedidoTagsCategoria>&Serializable) p -> p.getAtivo() ? "ATIVO" : "INATIVO")).setHeader("Status").setFlexGrow(0).setWidth("130px");
		crud.getGrid().setColumnReorderingAllowed(true);
		crud.getCrudFormFactory().setUseBeanValidation(true);
		crud.getCrudFormFactory().setVisibleProperties("nome", "ativo");
		// The update form lists the same two fields as the default, so the add and edit forms show
		// the same inputs.
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.UPDATE, "nome", "ativo");
		crud.getAddButton().setVisible(hasPermission("PEDIDO_TAG_CATEGORIA_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("PEDIDO_TAG_CATEGORIA_SAVE"));
		crud.getDeleteButton().setVisible(false);
		crud.setCrudListener(new LazyCrudListener<PedidoTagsCategoria>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<PedidoTagsCategoria, Void> getDataProvider() {
				// Fetching and counting are both limited to the current structure;
				// OffsetBasedPageRequest maps the grid's offset and limit onto a Spring page, and
				// the count is narrowed from long to int.
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<PedidoTagsCategoria, Void>&Serializable) query -> pts
								.getCategoria(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<PedidoTagsCategoria, Void>&Serializable) query -> (int) pts
								.countCategoria(getEstrutura()));
			}
			
			@Override
			@HasPermissionMethod("PEDIDO_TAG_CATEGORIA_SAVE")
			public PedidoTagsCategoria add(PedidoTagsCategoria pe) {
				// The current structure is always written over the item's, so a new category
				// belongs to the user's structure; the sub-category view sets it only when it is
				// missing.
				pe.setEstrutura(getEstrutura());
				return pts.save(pe);
			}

			@Override
			@HasPermissionMethod("PEDIDO_TAG_CATEGORIA_SAVE")
			public PedidoTagsCategoria update(PedidoTagsCategoria pe) {
				// Saves the item without touching its structure, which the form does not expose.
				return pts.save(pe);
			}

			@Override
			@HasPermissionMethod("PEDIDO_TAG_CATEGORIA_SAVE")
			public void delete(PedidoTagsCategoria pe) {
			}
		});
		return crud;
	}
}
