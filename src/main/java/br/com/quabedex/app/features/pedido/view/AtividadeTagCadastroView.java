/*
 * Shows a grid for listing, adding, editing and deleting activity tags of the current user's
 * structure, filtered by order type, category and free text. The content is built only after
 * attach and only for an authenticated user. The grid's lazy listener reads the radio group,
 * category combo and text field each time it refreshes, so those controls are shared state between
 * the toolbar and the data provider. Saving goes to PedidoTagsService, while single and bulk
 * deletion go through PedidoService with the user's hierarchy unless IGNORAR_HIERARQUIA is held.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.model.PedidoTagsCategoria;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.HashSet;
import java.util.List;

import org.springframework.data.domain.PageRequest;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.crudui.form.CrudFormFactory;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "atividade-tag-cadastro", layout = MainLayout.class)
@PageTitle("Cadastro de tags da atividade")
@RolesAllowed({"ATIVIDADE_TAG_CADASTRO_VIEW"})
public class AtividadeTagCadastroView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final PedidoTagsService pts;
	private final PedidoService pedidoService;
	private final UsuarioHierarquiaService hierarquiaService;
	// Created in createContent; the type listener and refresh button call it and assume it is
	// already assigned.
	private GridCrud<PedidoTags> crud;
	private RadioButtonGroup<PedidoTipoEnum> rbTipo;
	// Filled by getDataProvider with the match count on each grid refresh.
	private final Span lblTotal = new Span();
	// Category filter read by the count, the page fetch and the bulk delete; a null value is
	// passed through as is.
	private ComboBox<PedidoTagsCategoria> cbFilterCategoria;

	public AtividadeTagCadastroView(final PedidoTagsService pts, final PedidoService pedidoService,
			final UsuarioHierarquiaService hierarquiaService) {
		this.pts = pts;
		this.pedidoService = pedidoService;
		this.hierarquiaService = hierarquiaService;
	}

	// The content is rebuilt on every attach, so the grid and filters are recreated with fresh
	// category lists.
	@Override
	protected void onAttach(final AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		if (!autenticado()) {
			showNotification("Sem permissão");
			return;
		}
		setViewContent(createContent());
	}

	private Component createContent() {
		final ListField txtFiltro = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Filtrar Tags");

		cbFilterCategoria = new ComboBox<PedidoTagsCategoria>("categoria");
		// The category list is loaded once here, so categories created later appear only after the
		// view is attached again.
		cbFilterCategoria.setItems(new ListDataProvider<PedidoTagsCategoria>((pts.getCategoria(getEstrutura()))));
		cbFilterCategoria.setItemLabelGenerator(PedidoTagsCategoria::getNome);

		final Button btnExcluir = UIUtils.createButton("Excluir Todas", "Excluir todas as tags da consulta");
		// Bulk delete is offered only to master users, independently of the per-item delete
		// permission.
		btnExcluir.setVisible(isMaster());

		btnExcluir.addClickListener(e -> {
			final Long total = pts.countByEstruturaAndTipo(getEstrutura(), rbTipo.getValue(), txtFiltro.getValue(),
					cbFilterCategoria.getValue());
			// A zero count stops before any dialog is built, and the count also sizes the page
			// fetched for deletion below.
			if (total <= 0) {
				this.showNotification("Não há nada para excluir");
				return;
			}
			final ConfirmationDialog cd = new ConfirmationDialog("Exclusao TAGS",
					"Você está prestes a excluir " + total + " tags. Esse processo não tem volta. tem certeza que deseja continuar?");
			cd.getCancel().addClickListener(can -> {
				cd.close();
			});
			cd.getConfirm().addClickListener(conf -> {
				// Fetches all matches as one page whose size is the count taken when the button
				// was clicked, using the filter values current at confirmation.
				final List<PedidoTags> tags = pts.getByEstruturaAndTipo(getEstrutura(), rbTipo.getValue(),
						txtFiltro.getValue(), cbFilterCategoria.getValue(), PageRequest.of(0, total.intValue()));
				excluir(tags);
				cd.close();
			});
		});
		final Button btnrefresh = UIUtils.createButton("Pesquisar", "Pesquisar");
		// The button disables itself on click and the listener enables it again after the refresh,
		// which blocks repeated clicks while loading.
		btnrefresh.setDisableOnClick(true);
		btnrefresh.addClickListener(e -> {
			crud.refreshGrid();
			btnrefresh.setEnabled(true);
		});

		rbTipo = new RadioButtonGroup<PedidoTipoEnum>();
		rbTipo.setItems(PedidoTipoEnum.values());
		// The default is set before the listener is added, so it causes no refresh while crud is
		// still unassigned.
		rbTipo.setValue(PedidoTipoEnum.COMERCIAL);
		rbTipo.addValueChangeListener(e -> {
			crud.refreshGrid();
		});
		UIUtils.setFontSize(FontSize.XXS, rbTipo);

		crud = new GridCrud<PedidoTags>(PedidoTags.class);
		crud.setHeightFull();
		crud.getAddButton().setText("Adicionar");

		// Calling setColumns with no names drops the columns generated from the bean, leaving only
		// the two renderer columns below.
		crud.getGrid().setColumns();

		crud.getGrid().addColumn(new ComponentRenderer<Span, PedidoTags>(
				pc -> UIUtils.createBreakWrapSpan(pc.getPedidoTagsCategoria().getNome())))
				.setHeader("Categoria").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new ComponentRenderer<Span, PedidoTags>(pc -> UIUtils.createBreakWrapSpan(pc.getTag())))
				.setHeader("Tag").setFlexGrow(0).setWidth("250px");

		final CrudFormFactory<PedidoTags> crudFormFactory = crud.getCrudFormFactory();
		crudFormFactory.setUseBeanValidation(true);
		// The form edits only tag and category; user, structure and type are filled in by add.
		crud.getCrudFormFactory().setVisibleProperties("tag", "pedidoTagsCategoria");

		final ComboBox<PedidoTagsCategoria> cbCategoria = new ComboBox<PedidoTagsCategoria>("categoria");
		cbCategoria.setItems(new ListDataProvider<PedidoTagsCategoria>((pts.getCategoria(getEstrutura()))));
		cbCategoria.setItemLabelGenerator(PedidoTagsCategoria::getNome);

		// The form uses this separate combo for the category property, so choosing a value in the
		// form does not change the filter.
		crud.getCrudFormFactory().setFieldProvider("pedidoTagsCategoria", () -> cbCategoria);

		// Buttons are hidden by permission here, and the listener methods carry the same
		// permission annotations.
		crud.getAddButton().setVisible(hasPermission("ATIVIDADE_TAG_CADASTRO_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("ATIVIDADE_TAG_CADASTRO_SAVE"));
		crud.getDeleteButton().setVisible(hasPermission("ATIVIDADE_TAG_CADASTRO_DELETE"));

		crud.setCrudListener(new LazyCrudListener<PedidoTags>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<PedidoTags, Void> getDataProvider() {
				// The count is taken once per data provider and reused both for the label and as
				// the grid size, cast to int.
				Integer total = (int) pts.countByEstruturaAndTipo(getEstrutura(), rbTipo.getValue(),
						txtFiltro.getValue(), cbFilterCategoria.getValue());
				lblTotal.setText(total.toString());
				// Each fetch turns the grid's offset and limit into an OffsetBasedPageRequest and
				// re-reads the current filters.
				return DataProvider.fromCallbacks(query -> pts
						.getByEstruturaAndTipo(getEstrutura(), rbTipo.getValue(), txtFiltro.getValue(),
								cbFilterCategoria.getValue(), new OffsetBasedPageRequest(query))
						.stream(), query -> total);
			}

			@HasPermissionMethod("ATIVIDADE_TAG_CADASTRO_SAVE")
			@Override
			public PedidoTags add(final PedidoTags item) {
				// A new tag gets the current user, the structure and the type selected in the
				// radio group, and its text is normalized.
				item.setUsuario(getEu().getUsuario());
				item.setEstrutura(getEstrutura());
				item.setPedidoTipo(rbTipo.getValue());
				item.setTag(StringUtil.normalizeTags(item.getTag()));
				return pts.save(item);
			}

			@HasPermissionMethod("ATIVIDADE_TAG_CADASTRO_SAVE")
			@Override
			public PedidoTags update(final PedidoTags item) {
				// Update only normalizes the tag text; user, structure and type keep their stored
				// values.
				item.setTag(StringUtil.normalizeTags(item.getTag()));
				return pts.save(item);
			}

			@HasPermissionMethod("ATIVIDADE_TAG_CADASTRO_DELETE")
			@Override
			public void delete(final PedidoTags item) {
				try {
					// With IGNORAR_HIERARQUIA an empty set replaces the hierarchy, and any failure
					// is shown as a notification instead of breaking the grid.
					if (hasPermission("IGNORAR_HIERARQUIA")) {
						pedidoService.excluirTag(item, getEu(), new HashSet<>());
					} else {
						pedidoService.excluirTag(item, getEu(),
								hierarquiaService.getHierarquia(getEu()));
					}
				} catch (final Exception e) {
					showNotification(e.getMessage());
				}
			}
		});

		final VerticalContainer v = new VerticalContainer(new HorizontalContainer(lblTotal, rbTipo, cbFilterCategoria, txtFiltro,
				btnrefresh, btnExcluir), crud);
		v.setHeightFull();
		return v;

	}

	// Bulk counterpart of delete with the same hierarchy choice; with no catch here, an exception
	// from the service skips the success notice.
	private void excluir(List<PedidoTags> tags) {
		if (hasPermission("IGNORAR_HIERARQUIA")) {
			pedidoService.excluirTag(tags, getEu(), new HashSet<>());
		} else {
			pedidoService.excluirTag(tags, getEu(), hierarquiaService.getHierarquia(getEu()));
		}
		UIUtils.showNotification("Tags excluidas com sucesso");
	}
}
