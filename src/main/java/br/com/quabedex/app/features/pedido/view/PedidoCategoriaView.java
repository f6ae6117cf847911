/*
 * Routed page for maintaining the order categories of the current user's structure through a
 * GridCrud. Content is built on attach only when the user is authenticated. The grid pages lazily
 * through the category service, filtered by structure. Adding a category fills in the structure
 * when it is missing, and updating saves the item unchanged. The delete button is hidden and the
 * delete callback is empty.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.model.PedidoCategoria;
import br.com.quabedex.app.features.pedido.service.PedidoCategoriaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "cadastro-pedido-categoria", layout = MainLayout.class)
@PageTitle("")
@RolesAllowed({ "PEDIDO_CATEGORIA_VIEW" })
public class PedidoCategoriaView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final PedidoCategoriaService pcs;
	private final EstruturaComplementoService ecs;

	@Autowired
	public PedidoCategoriaView(PedidoCategoriaService pcs, EstruturaComplementoService ecs) {
		this.pcs = pcs;
		this.ecs = ecs;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);

		// The whole CRUD, including the structure-specific heading, is rebuilt each time the view
		// is attached.
		if (autenticado())
			setViewContent(createContent());
		else
			showNotification("Sem permissão");
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	private Component createContent() {
		// Provides the structure's own label for categories, which is shown as the toolbar
		// heading.
		EstruturaComplemento compl = ecs.getComplementos(getEstrutura());

		GridCrud<PedidoCategoria> crud = new GridCrud<>(PedidoCategoria.class);
		crud.getAddButton().setText("Adicionar");
		crud.getCrudLayout().addToolbarComponent(new H3(compl.getNomeCampoCategoria()));

		// Drops the columns generated from PedidoCategoria, so only Nome and ATIVO appear.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> UIUtils.createBreakWrapSpan(p.getNome())))
				.setHeader("Nome").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getAtivo() ? "SIM" : "NÃO")).setHeader("ATIVO");
		crud.getGrid().setColumnReorderingAllowed(true);
		crud.getCrudFormFactory().setUseBeanValidation(true);
		// The form edits only nome and ativo. The structure is never typed in and is assigned in
		// add.
		crud.getCrudFormFactory().setVisibleProperties(new String[] { "nome", "ativo" });

		// Adding and editing require the save permission. Delete is hidden for everyone.
		crud.getAddButton().setVisible(hasPermission("PEDIDO_CATEGORIA_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("PEDIDO_CATEGORIA_SAVE"));
		crud.getDeleteButton().setVisible(false);

		crud.setCrudListener(new LazyCrudListener<PedidoCategoria>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<PedidoCategoria, Void> getDataProvider() {
				// The first callback turns the grid's offset and limit into an
				// OffsetBasedPageRequest and streams that page. The second returns the total count
				// for the structure, narrowed to int as the grid requires.
				return DataProvider.fromCallbacks(
						query -> pcs.getByEstrutura(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
						query -> (int) pcs.countByEstrutura(getEstrutura()));
			}

			@HasPermissionMethod("PEDIDO_CATEGORIA_SAVE")
			@Override
			public PedidoCategoria add(PedidoCategoria item) {
				// Only a missing structure is filled in, so an item that already has one keeps it.
				if (item.getEstrutura() == null)
					item.setEstrutura(getEstrutura());
				return pcs.save(item);
			}

			@HasPermissionMethod("PEDIDO_CATEGORIA_SAVE")
			@Override
			public PedidoCategoria update(PedidoCategoria item) {
				return pcs.save(item);
			}

			@HasPermissionMethod("PEDIDO_CATEGORIA_DELETE")
			@Override
			public void delete(PedidoCategoria item) {
			}
		});

		return crud;
	}
}
