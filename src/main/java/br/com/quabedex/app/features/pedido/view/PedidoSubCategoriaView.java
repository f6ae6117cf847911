/*
 * Provides a routed CRUD screen for the order sub-categories of the current user's structure,
 * built on crudui's GridCrud with a lazy listener. The content is built on each attach, and only
 * when autenticado() passes; otherwise a notification is shown. The grid pages through the service
 * with offset-based requests and gets its total from countByEstrutura. The add and update buttons
 * appear only with the save permission, while delete is hidden and its handler does nothing. The
 * toolbar heading is the sub-category field label taken from the structure's complement settings.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.model.PedidoSubCategoria;
import br.com.quabedex.app.features.pedido.service.PedidoSubCategoriaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "cadastro-sub-pedido-categoria", layout = MainLayout.class)
@PageTitle("")
@RolesAllowed(value = { "PEDIDO_SUB_CATEGORIA_VIEW" })
public class PedidoSubCategoriaView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final PedidoSubCategoriaService pcs;
	private final EstruturaComplementoService ecs;

	// Only stores the injected services; the UI, which needs the current structure and
	// permissions, is built later in onAttach.
	@Autowired
	public PedidoSubCategoriaView(PedidoSubCategoriaService pcs, EstruturaComplementoService ecs) {
		this.pcs = pcs;
		this.ecs = ecs;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// createContent runs on every attach, so each visit gets a new crud built with the
		// structure and permissions current at that moment.
		if (autenticado()) {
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
		// The complement for the current structure supplies the label used as the toolbar heading.
		EstruturaComplemento compl = ecs.getComplementos(getEstrutura());
		GridCrud<PedidoSubCategoria> crud = new GridCrud<>(PedidoSubCategoria.class);
		crud.getCrudLayout().addToolbarComponent(new H3(compl.getNomeCampoSubCategoria()));
		crud.getAddButton().setText("Adicionar");
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<Span, PedidoSubCategoria>((SerializableFunction<PedidoSubCategoria, Span>&Serializable) p -> UIUtils.createBreakWrapSpan(p.getNome()))).setHeader("Nome")
				.setFlexGrow(0).setWidth("250px");
		// An active sub-category shows "SIM" and an inactive one "NÃO".
		crud.getGrid().addColumn(new TextRenderer<PedidoSubCategoria>((ItemLabelGenerator<PedidoSubCategoria>&Serializable) p -> p.getAtivo() ? "SIM" : "NÃO")).setHeader("ATIVO");
		crud.getGrid().setColumnReorderingAllowed(true);
		crud.getCrudFormFactory().setUseBeanValidation(true);
		// The form edits only nome and ativo; the structure is never shown and is filled in by
		// add.
		crud.getCrudFormFactory().setVisibleProperties("nome", "ativo");
		crud.getAddButton().setVisible(hasPermission("PEDIDO_SUB_CATEGORIA_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("PEDIDO_SUB_CATEGORIA_SAVE"));
		crud.getDeleteButton().setVisible(false);
		crud.setCrudListener(new LazyCrudListener<PedidoSubCategoria>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<PedidoSubCategoria, Void> getDataProvider() {
				// OffsetBasedPageRequest turns the grid's offset and limit into a Spring page
				// request; for example, scrolling to rows 50–99 fetches offset 50, limit 50. The
				// count is narrowed from long to int.
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<PedidoSubCategoria, Void>&Serializable) query -> pcs
								.getByEstrutura(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<PedidoSubCategoria, Void>&Serializable) query -> (int) pcs
								.countByEstrutura(getEstrutura()));
			}

			@Override
			@HasPermissionMethod("PEDIDO_SUB_CATEGORIA_SAVE")
			public PedidoSubCategoria add(PedidoSubCategoria item) {
				// The structure is set only when the item has none, so an item that already
				// carries a structure keeps it.
				if (item.getEstrutura() == null) {
					item.setEstrutura(getEstrutura());
				}
				return pcs.save(item);
			}

			@Override
			@HasPermissionMethod("PEDIDO_SUB_CATEGORIA_SAVE")
			public PedidoSubCategoria update(PedidoSubCategoria item) {
				// Saves the item as edited; the form cannot change its structure.
				return pcs.save(item);
			}

			@Override
			@HasPermissionMethod("PEDIDO_SUB_CATEGORIA_DELETE")
			public void delete(PedidoSubCategoria item) {

			}
		});
		return crud;
	}

}
