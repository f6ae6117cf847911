/*
 * Screen for listing, adding, editing and deleting answer categories of the current structure,
 * using a crud-ui GridCrud backed by WhatsAppRespostaService. The grid is built on attach, and
 * only for an authenticated user. Its lazy data provider pages through the service by structure,
 * and add, update and delete are passed to the service. The add, update and delete buttons appear
 * only with the save permission, and the listener methods carry that same permission annotation.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppRespostaCategoria;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppRespostaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "cadastro-respostas-categoria", layout = MainLayout.class)
@PageTitle("Cadastro Categoria de Respostas")
@RolesAllowed("ATENDIMENTO_RESPOSTA_CATEGORIA_VIEW")
public class WhatsAppRespostaCategoriaView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final WhatsAppRespostaService wars;

	private GridCrud<WhatsAppRespostaCategoria> crud;

	@Autowired
	public WhatsAppRespostaCategoriaView(final WhatsAppRespostaService wars) {
		this.wars = wars;
	}

	/**
	 * Content is rebuilt on each attach, so returning to the route creates a new GridCrud.
	 */
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		crud = new GridCrud<>(WhatsAppRespostaCategoria.class);
		crud.getAddButton().setText("Adicionar");
		// Clears the columns generated from the bean, so only the wrapped Nome column is shown.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(
				new ComponentRenderer<Span, WhatsAppRespostaCategoria>(item -> UIUtils.createBreakWrapSpan(item.getNome())))
				.setHeader("Nome").setFlexGrow(0).setWidth("200px");

		// The add and update forms expose only nome; the read form also shows id.
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.ADD, "nome");
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.READ, "id", "nome");
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.UPDATE, "nome");

		crud.getAddButton().setVisible(hasPermission("ATENDIMENTO_RESPOSTA_CATEGORIA_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("ATENDIMENTO_RESPOSTA_CATEGORIA_SAVE"));
		crud.getDeleteButton().setVisible(hasPermission("ATENDIMENTO_RESPOSTA_CATEGORIA_SAVE"));

		crud.setCrudListener(new LazyCrudListener<WhatsAppRespostaCategoria>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<WhatsAppRespostaCategoria, Void> getDataProvider() {
				// Fetch and count both filter by the current structure. The offset-based page
				// request turns the grid query's offset and limit into a page request for the
				// service, and the count is cast to int.
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<WhatsAppRespostaCategoria, Void> & Serializable) query -> WhatsAppRespostaCategoriaView.this.wars
								.getCategoria(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<WhatsAppRespostaCategoria, Void> & Serializable) query -> (int) WhatsAppRespostaCategoriaView.this.wars
								.countCategoria(getEstrutura()));
			}

			@HasPermissionMethod(value = "ATENDIMENTO_RESPOSTA_CATEGORIA_SAVE")
			@Override
			public WhatsAppRespostaCategoria add(WhatsAppRespostaCategoria item) {
				// New categories are bound to the current structure here; update keeps whatever
				// structure the item already has.
				item.setEstrutura(getEstrutura());
				return WhatsAppRespostaCategoriaView.this.wars.saveCategoria(item);
			}

			@HasPermissionMethod(value = "ATENDIMENTO_RESPOSTA_CATEGORIA_SAVE")
			@Override
			public WhatsAppRespostaCategoria update(WhatsAppRespostaCategoria item) {
				return WhatsAppRespostaCategoriaView.this.wars.saveCategoria(item);
			}

			@HasPermissionMethod(value = "ATENDIMENTO_RESPOSTA_CATEGORIA_SAVE")
			@Override
			public void delete(WhatsAppRespostaCategoria item) {
				WhatsAppRespostaCategoriaView.this.wars.deleteCategoria(item);
			}
		});
		return crud;
	}
}
