/*
 * Lists the sectors of the current estrutura in a lazily paged GridCrud whose built-in form adds
 * and edits them. The content is built in onAttach, and only when autenticado() is true; otherwise
 * only a notification is shown. The grid's data provider pages through the service, filtered by
 * getEstrutura(). The add callback stamps that same estrutura on new items before saving. The add
 * and edit buttons show only with the save permission, and the delete button is always hidden.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSetoresService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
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

@RolesAllowed("WHATSAPP_SETORES_VIEW")
@Route(value = "whatsapp-setores-view", layout = MainLayout.class)
@PageTitle("Whatsapp Setores")
public class WhatsAppSetoresView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final WhatsAppSetoresService whatsAppSetoresService;
	/**
	 * Assigned in createContent, so it stays null until the view is first attached with an
	 * authenticated user; each such attach assigns a new instance.
	 */
	private GridCrud<WhatsAppSetores> crud;

	@Autowired
	public WhatsAppSetoresView(WhatsAppSetoresService whatsAppSetoresService) {
		this.whatsAppSetoresService = whatsAppSetoresService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Building content here rather than in the constructor means a fresh GridCrud is passed to
		// setViewContent on every attach.
		if (this.autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		crud = new GridCrud<WhatsAppSetores>(WhatsAppSetores.class);
		crud.getAddButton().setText("Adicionar");
		// Calling setColumns with no keys removes the columns generated from the bean class, so
		// only the three columns added below are shown.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(p -> {
			return UIUtils.createBreakWrapSpan(p.getNome());
		})).setHeader("Nome").setFlexGrow(0).setWidth("250px");
		// Shows the flag as SIM or NÃO instead of true or false.
		crud.getGrid()
				.addColumn(new TextRenderer<WhatsAppSetores>(
						p -> p.getAtivo() ? "SIM"
								: "NÃO"))
				.setHeader("ATIVO");
		crud.getGrid().addColumn(new TextRenderer<WhatsAppSetores>(
				p -> p.getPosicao().toString())).setHeader("Posicao");
		crud.getGrid().setColumnReorderingAllowed(true);
		crud.getCrudFormFactory().setUseBeanValidation(true);
		// The form edits only these three properties; estrutura is not a form field and is set in
		// add instead.
		crud.getCrudFormFactory().setVisibleProperties("nome", "ativo",
				"posicao");
		// Visibility here only hides the buttons; the add and update callbacks carry their own
		// permission annotation as well.
		crud.getAddButton().setVisible(hasPermission("WHATSAPP_SETORES_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("WHATSAPP_SETORES_SAVE"));
		crud.getDeleteButton().setVisible(false);
		crud.setCrudListener(new LazyCrudListener<WhatsAppSetores>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<WhatsAppSetores, ?> getDataProvider() {
				// The first callback returns one page: OffsetBasedPageRequest turns the grid
				// query's offset and limit into a page request. For example, a grid asking for
				// offset 50 and limit 50 gets the service's rows 50 to 99 for this estrutura. The
				// second callback gives the total row count, narrowed from long to int.
				return DataProvider.fromCallbacks(query -> {
					return whatsAppSetoresService
							.getByEstrutura(getEstrutura(),
									new OffsetBasedPageRequest(query))
							.stream();
				}, query -> {
					return (int) whatsAppSetoresService
							.countByEstrutura(getEstrutura());
				});
			}

			@HasPermissionMethod("WHATSAPP_SETORES_SAVE")
			@Override
			public WhatsAppSetores add(WhatsAppSetores item) {
				// New items get the current estrutura before saving, so they match the
				// getByEstrutura filter and show up in the refreshed grid.
				item.setEstrutura(getEstrutura());
				return whatsAppSetoresService.save(item);
			}

			@HasPermissionMethod("WHATSAPP_SETORES_SAVE")
			@Override
			public WhatsAppSetores update(WhatsAppSetores item) {
				// Updates are saved as they are, so the item keeps the estrutura it was loaded
				// with.
				return whatsAppSetoresService.save(item);
			}

			@Override
			public void delete(WhatsAppSetores item) {

			}

		});

		return crud;
	}
	
}
