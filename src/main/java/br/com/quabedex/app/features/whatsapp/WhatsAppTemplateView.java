/*
 * Lists the WhatsApp templates of the current estrutura in a lazily paged GridCrud whose built-in
 * CRUD buttons are hidden. Creating and editing go through the injected WhatsAppTemplateFormView
 * dialog instead. Inserir opens the dialog with a new template, and Editar opens it with the
 * selected row. A listener on the dialog's opened state refreshes the grid whenever the dialog
 * closes. The content is built only when autenticado() and isMaster() are both true.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplate;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppTemplateService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@RolesAllowed("MASTER")
@Route(value = "cadastro-template-whatsapp", layout = MainLayout.class)
@PageTitle("Cadastro de template de Whatsapp")
public class WhatsAppTemplateView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final WhatsAppTemplateService wts;
	/**
	 * One dialog instance serves this view across all its attaches, so listeners added to it
	 * persist between them.
	 */
	private final WhatsAppTemplateFormView wtfv;
	private GridCrud<WhatsAppTemplate> crud;
	private Button bInsert;
	private Button bUpdate;
	/**
	 * Kept so the next createContent can detach the listener added to the shared dialog by the
	 * previous one.
	 */
	private Registration openedListener;

	@Autowired
	public WhatsAppTemplateView(WhatsAppTemplateService wts,
			WhatsAppTemplateFormView wtfv) {
		this.wts = wts;
		this.wtfv = wtfv;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		if (this.autenticado() && this.isMaster()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		// Refresh the grid once the form dialog closes
		if (openedListener != null) {
			// createContent runs on every attach, and wtfv outlives it, so the old listener is
			// removed first; without this, each re-attach would add one more refresh per close.
			openedListener.remove();
		}
		openedListener = wtfv.addOpenedChangeListener(e -> {
			if (!e.isOpened()) {
				// crud is assigned further down in this method, but this listener fires only when
				// the dialog changes state, which happens after createContent has returned.
				crud.refreshGrid();
			}
		});

		bInsert = UIUtils.createSmallButton("Inserir");
		bInsert.addClickListener(e -> {
			wtfv.create(null);
		});
		bUpdate = UIUtils.createSmallButton("Editar");
		bUpdate.addClickListener(e -> {
			// An edit needs a selected row, and the first selected template is the one passed to
			// the dialog.
			if (crud.getGrid().getSelectedItems() == null
					|| crud.getGrid().getSelectedItems().size() <= 0) {
				UIUtils.showNotification("Selecione um campo para Excluir");
				return;
			}
			WhatsAppTemplate t = crud.getGrid().getSelectedItems().iterator()
					.next();
			wtfv.create(t);
		});

		crud = new GridCrud<WhatsAppTemplate>(WhatsAppTemplate.class);
		crud.getAddButton().setText("Adicionar");
		// Removes the columns generated from the bean so only the three columns below are shown.
		crud.getGrid().setColumns();
		crud.getGrid()
				.addColumn(
						new ComponentRenderer<>(p -> UIUtils
								.createBreakWrapSpan(p.getTemplateName())))
				.setHeader("Nome do Template").setFlexGrow(0).setWidth("200px");
		// SIM when campos is non-null and has at least one entry, NÃO otherwise.
		crud.getGrid()
				.addColumn(
						new ComponentRenderer<>(p -> UIUtils
								.createBreakWrapSpan(
										p.getCampos() != null && !p.getCampos().isEmpty()
												? "SIM"
												: "NÃO")))
				.setHeader("Tem Campos").setFlexGrow(0).setWidth("200px");
		crud.getGrid()
				.addColumn(
						new ComponentRenderer<>(p -> UIUtils
								.createBreakWrapSpan(
										p.getObrigaImagem() != null
												&& p.getObrigaImagem()
														? "SIM"
														: "NÃO")))
				.setHeader("Obriga Imagem").setFlexGrow(0).setWidth("200px");

		// All three built-in buttons are hidden, so the listener below serves only to page the
		// data; add and update return null and delete does nothing.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(false);
		crud.setCrudListener(new LazyCrudListener<WhatsAppTemplate>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<WhatsAppTemplate, ?> getDataProvider() {
				// Pages by the grid query's offset and limit, filtered by the current estrutura;
				// the count is narrowed from long to int.
				return DataProvider.fromCallbacks(query -> {
					return wts.getByEstrutura(getEstrutura(),
							new OffsetBasedPageRequest(query)).stream();
				}, query -> {
					return (int) wts.countByEstrutura(getEstrutura());
				});
			}

			@Override
			public WhatsAppTemplate add(WhatsAppTemplate item) {
				return null;
			}

			@Override
			public WhatsAppTemplate update(WhatsAppTemplate item) {
				return null;
			}

			@Override
			public void delete(WhatsAppTemplate item) {
			}
		});

		// The Inserir and Editar buttons sit in a row above the grid.
		VerticalLayout mainLayout = new VerticalLayout();
		mainLayout.add(new HorizontalLayout(bInsert, bUpdate));
		mainLayout.add(crud);
		return mainLayout;
	}
}
