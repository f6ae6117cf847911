/*
 * Lists the WhatsApp attendants of the current estrutura in a GridCrud, handing adding and editing
 * to the injected WhatsAppAtendenteForm dialog. The content is built on attach only when
 * autenticado() holds; otherwise only a notification appears. Rows are fetched lazily from the
 * attendant service, paged by offset and counted per estrutura, and deletion goes through the crud
 * listener. Changes saved in the form reach the grid through the refresh registered in the
 * constructor.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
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

@Route(value = "whatsapp-atendente-view", layout = MainLayout.class)
@PageTitle(value = "Cadastro de Atendente")
@RolesAllowed(value = "ATENDENTE_VIEW")
public class WhatsAppAtendenteView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	private final WhatsAppAtendenteService waas;

	private final WhatsAppAtendenteForm form;

	/**
	 * Assigned in createContent; the close listener dereferences it, which works because the form
	 * is opened only from buttons built in that same content.
	 */
	private GridCrud<WhatsAppAtendente> crud;

	@Autowired
	public WhatsAppAtendenteView(WhatsAppAtendenteService waas, WhatsAppAtendenteForm form) {
		this.waas = waas;
		this.form = form;
		// Refreshes the grid when the dialog closes, so saved changes appear. The form is owned by
		// this view, so the listener is registered once.
		form.addOpenedChangeListener(openedEvent -> {
			if (!openedEvent.isOpened()) {
				crud.refreshGrid();
			}
		});
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Runs on every attach, so each attach builds a new GridCrud and replaces crud.
		if (this.autenticado()) {
			this.setViewContent(createContent());
		} else {
			this.showNotification("Sem permissão");
		}

	}

	private Component createContent() {

		crud = new GridCrud<>(WhatsAppAtendente.class);
		crud.getAddButton().setText("Adicionar");
		// A null record makes the form start a new attendant; getEu() gives the EstruturaUsuario
		// whose estrutura scopes the form's choices.
		Button btnInserir = UIUtils.createSmallButton(VaadinIcon.PLUS, "Inserir novo Atendente");
		btnInserir.addClickListener(event -> {
			form.show(null, getEu());
		});
		Button btnEditar = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar Atendente");
		btnEditar.addClickListener(event -> {
			// Only the first selected attendant is passed to the form.
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione um atendente para editar");
				return;
			}
			form.show(crud.getGrid().getSelectedItems().iterator().next(), getEu());
		});

		HorizontalContainer cTools = new HorizontalContainer(btnInserir, btnEditar);
		cTools.getElement().getStyle().set("background", "transparent");
		crud.getCrudLayout().addToolbarComponent(cTools);

		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getEstruturaUsuario().getUsuario().getNome()))).setHeader("Nome")
	    .setFlexGrow(0)
	    .setWidth("250px");
		
		crud.getGrid().addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getEstruturaUsuario().getUsuario().getLogin()))).setHeader("Login")
		    .setFlexGrow(0)
		    .setWidth("250px");
		
		crud.getGrid().addColumn(new ComponentRenderer<>(item -> UIUtils.createBreakWrapSpan(item.getEstruturaUsuario().getEquipe() == null ? "" : item.getEstruturaUsuario().getEquipe().getNome()))).setHeader("Equipe")
		    .setFlexGrow(0)
		    .setWidth("250px");
		
		// Each flag is unboxed, so rows need non-null values; true shows SIM, false NÃO.
		crud.getGrid().addColumn(new TextRenderer<>(item -> item.getOnline() ? "SIM" : "NÃO")).setHeader("Na Tela");
		crud.getGrid().addColumn(new TextRenderer<>(item -> item.getRecebeAutomatico() ? "SIM" : "NÃO")).setHeader("Automático");
		crud.getGrid().addColumn(new TextRenderer<>(item -> item.getPrioritario() ? "SIM" : "NÃO")).setHeader("Prioritário");

		// Hides the crud's own form fields and its add, update and delete buttons, leaving Inserir
		// and Editar in the toolbar; add and update here only return null, since saving happens in
		// the form.
		crud.getCrudFormFactory().setVisibleProperties();
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(false);
		crud.setCrudListener(new LazyCrudListener<WhatsAppAtendente>() {
			private static final long serialVersionUID = 1L;

			@Override
			public WhatsAppAtendente add(WhatsAppAtendente whatsAppAtendente) {
				return null;
			}

			@Override
			public WhatsAppAtendente update(WhatsAppAtendente whatsAppAtendente) {
				return null;
			}

			// Any exception from the service is caught and shown as a notification instead of
			// propagating.
			@Override
			@HasPermissionMethod(value = "ATENDENTE_SAVE")
			public void delete(WhatsAppAtendente whatsAppAtendente) {
				try {
					waas.delete(whatsAppAtendente);
				} catch (Exception e) {
					showNotification(e.getMessage());
				}
			}

			// The fetch callback turns the query's offset and limit into an
			// OffsetBasedPageRequest, and the count callback narrows the service's count to int;
			// both are scoped by getEstrutura().
			@Override
			public DataProvider<WhatsAppAtendente, Void> getDataProvider() {
				return DataProvider.fromCallbacks(query -> waas.getByEstrutura(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
						query -> (int) waas.countByEstrutura(getEstrutura()));
			}
		});

		return crud;
	}

}
