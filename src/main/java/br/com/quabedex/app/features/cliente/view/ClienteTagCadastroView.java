/*
 * Lists, adds, edits and deletes the client tags of the current estrutura through a crud grid
 * filtered by a text field. On each refresh the grid loads lazily through the service, reading the
 * filter at that moment and updating the total label. Single deletes and the bulk delete both go
 * through excluir, which first removes the tags from clients and then deletes the tag records. The
 * content is built on attach, and only for an authenticated user.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteTagService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@SuppressWarnings("unchecked")
@Route(value = "cliente-tag-cadastro", layout = MainLayout.class)
@PageTitle("Cadastro de tags do Cliente")
@RolesAllowed("CLIENTE_TAG_CADASTRO_VIEW")

public class ClienteTagCadastroView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final ClienteTagService cts;
	private final ClienteService clienteService;
	private GridCrud<ClienteTag> crud;
	private final Span lblTotal = new Span();

	/**
	 * This only stores the services. The UI is built in onAttach, not here.
	 */
	public ClienteTagCadastroView(ClienteTagService cts, ClienteService clienteService) {
		this.cts = cts;
		this.clienteService = clienteService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Each attach builds the content anew, so returning to the route rebuilds the grid and
		// filter. Without authentication only a notification shows.
		if (autenticado())

			setViewContent(createContent());
		else
			showNotification("Sem permissão");
	}

	private VerticalContainer createContent() {

		ListField txtFiltro = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Filtrar Tags");

		Button btnExcluir = UIUtils.createButton("Excluir Todas", "Excluir todas as tags da consulta");
		// The bulk delete is offered only to master users and acts on every tag that matches the
		// current filter.
		btnExcluir.setVisible(isMaster());

		btnExcluir.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			// The count is taken at click time with the current filter, and zero or less stops
			// before any dialog opens.
			Long total = cts.countByEstrutura(getEstrutura(), txtFiltro.getValue());
			if (total <= 0) {
				showNotification("Não há nada para excluir");
				return;
			}
			ConfirmationDialog cd = new ConfirmationDialog("Exclusao TAGS",
					"Você está prestes a excluir " + total + " tags. Esse processo não tem volta. "
							+ "tem certeza que deseja continuar?");
			cd.getCancel()
					.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> cd.close());
			cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) conf -> {
				// On confirm, the matching tags are fetched as one page sized to the earlier
				// count; for example, 37 matches give PageRequest.of(0, 37). Matches added after
				// the count are not in that page.
				List<ClienteTag> tags = cts.getByEstrutura(getEstrutura(), txtFiltro.getValue(),
						PageRequest.of(0, total.intValue()));
				excluir(tags);
				crud.refreshGrid();
				cd.close();
			});
		});

		Button btnrefresh = UIUtils.createButton("Pesquisar", "Pesquisar");
		// The button is disabled on click to block repeated requests while the grid reloads, then
		// re-enabled once refreshGrid returns.
		btnrefresh.setDisableOnClick(true);
		btnrefresh
				.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
					crud.refreshGrid();
					btnrefresh.setEnabled(true);
				});

		crud = new GridCrud<>(ClienteTag.class);
		crud.getAddButton().setText("Adicionar");
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<Span, ClienteTag>(p -> UIUtils.createBreakWrapSpan(p.getTag())))
				.setHeader("Tag").setFlexGrow(0).setWidth("250px");

		// The form validates with bean annotations and edits only the tag property.
		crud.getCrudFormFactory().setUseBeanValidation(true);
		crud.getCrudFormFactory().setVisibleProperties("tag");
		// Button visibility follows the ATIVIDADE_TAG permissions, the same ones named in the
		// annotations on the listener methods below.
		crud.getAddButton().setVisible(hasPermission("ATIVIDADE_TAG_CADASTRO_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("ATIVIDADE_TAG_CADASTRO_SAVE"));
		crud.getDeleteButton().setVisible(hasPermission("ATIVIDADE_TAG_CADASTRO_DELETE"));
		crud.setCrudListener(new LazyCrudListener<ClienteTag>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ClienteTag, Void> getDataProvider() {
				Integer total = (int) cts.countByEstrutura(getEstrutura(), txtFiltro.getValue());
				lblTotal.setText(total.toString());
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<ClienteTag, Void> & Serializable) query -> cts
								.getByEstrutura(getEstrutura(), txtFiltro.getValue(), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<ClienteTag, Void> & Serializable) query -> (int) cts.countByEstrutura(getEstrutura(), txtFiltro.getValue()));
			}

			@HasPermissionMethod("ATIVIDADE_TAG_CADASTRO_SAVE")
			@Override
			public ClienteTag add(ClienteTag item) {
				item.setUsuario(getEu().getUsuario());
				item.setEstrutura(getEstrutura());
				item.setTag(StringUtil.normalizeTags(item.getTag()));
				return cts.save(item);
			}

			@HasPermissionMethod("ATIVIDADE_TAG_CADASTRO_SAVE")
			@Override
			public ClienteTag update(ClienteTag item) {
				// Edits only normalize the text, so user and estrutura keep their stored values.
				item.setTag(StringUtil.normalizeTags(item.getTag()));
				return cts.save(item);
			}

			@HasPermissionMethod("ATIVIDADE_TAG_CADASTRO_DELETE")
			@Override
			public void delete(ClienteTag item) {
				excluir(item);
			}
		});

		HorizontalContainer h = new HorizontalContainer(lblTotal, txtFiltro, btnrefresh,
				btnExcluir);

		VerticalContainer v = new VerticalContainer(h, crud);
		v.setHeight("100%");
		return v;
	}

	/**
	 * Clients lose the tags before any tag record is deleted. The success notification follows
	 * only after every deletion, and nothing here catches exceptions.
	 */
	private void excluir(List<ClienteTag> items) {
		clienteService.removerTag(items, getEu());
		for (ClienteTag item : items) {
			cts.delete(item);
		}
		showNotification("Tag dos cliente(s) excluida(s) com sucessso, pode conferir o resultado em notificacoes");
	}

	/**
	 * Removing the tag from clients comes before deleting the tag record. The message of any
	 * exception from either step is shown as a notification and not rethrown.
	 */
	private void excluir(ClienteTag item) {
		try {
			clienteService.removerTag(item, getEu());
			cts.delete(item);

		} catch (Exception e) {
			showNotification(e.getMessage());
		}
	}
}
