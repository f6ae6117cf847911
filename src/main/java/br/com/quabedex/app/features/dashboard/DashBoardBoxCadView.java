/*
 * Lists the production panel boxes of the current structure and lets permitted users add, edit or
 * delete them. The grid pages lazily through ProducaoPainelBoxService. Adding and editing open the
 * injected DashBoardBoxForm, and closing that form refreshes the grid so changes appear. Deletion
 * uses the grid's own delete button and the listener's delete method.
 */
package br.com.quabedex.app.features.dashboard;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelBoxService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "painel-box-producao", layout = MainLayout.class)
@PageTitle("Cadastro BOX Painel de Produção")
@RolesAllowed({ "PAINEL_PRODUCAO_BOX_VIEW" })
public class DashBoardBoxCadView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final ProducaoPainelBoxService ppbs;
	private final DashBoardBoxForm form;
	private GridCrud<ProducaoPainelBox> crud;

	@Autowired
	public DashBoardBoxCadView(final ProducaoPainelBoxService ppbs, final DashBoardBoxForm form) {
		this.form = form;
		this.ppbs = ppbs;
	}

	@Override
	protected void onAttach(final AttachEvent attachEvent) {
		// The whole content, including the form listener, is built again on every attach.
		if (autenticado()) {
			setViewContent(createContent());
		}
	}

	private Component createContent() {
		// Refreshes the grid whenever the form closes, whether or not anything was saved.
		final Registration fechar = form.addOpenedChangeListener(e -> {
			if (!e.isOpened()) {
				crud.refreshGrid();
			}
		});
		// Removes the form listener on detach so repeated visits do not stack refresh listeners on
		// the form, then removes this detach listener itself.
		addDetachListener(e -> { fechar.remove(); e.unregisterListener(); });
		crud = new GridCrud<>(ProducaoPainelBox.class);
		final Button btnAdd = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar BOX");
		btnAdd.setVisible(hasPermission("PAINEL_PRODUCAO_BOX_SAVE"));
		btnAdd.addClickListener(e -> {
			form.create(getEstrutura(), null);
		});
		final Button btnEdit = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar BOX");
		btnEdit.setVisible(hasPermission("PAINEL_PRODUCAO_BOX_SAVE"));
		btnEdit.addClickListener(e -> {
			// Editing needs a selection; the first selected item is the one passed to the form.
			if (crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione um box para editar");
			} else {
				form.create(getEstrutura(), crud.getGrid().getSelectedItems().iterator().next());
			}
		});
		crud.getCrudLayout().addToolbarComponent(new HorizontalContainer(btnAdd, btnEdit));
		// Clearing the generated columns leaves only the three added below: name in a fixed 250px
		// wrapping column, then position and type.
		crud.getGrid().setColumns();
		crud.getGrid()
				.addColumn(new ComponentRenderer<Span, ProducaoPainelBox>(p -> UIUtils.createBreakWrapSpan(p.getNome())))
				.setHeader("Nome").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getPosicao().toString())).setHeader("Posição");
		crud.getGrid().addColumn(new TextRenderer<>(p -> p.getTipo().name())).setHeader("Tipo");
		crud.getGrid().setColumnReorderingAllowed(true);
		// The built-in form gets no properties, and its add and update buttons are hidden, leaving
		// adding and editing to DashBoardBoxForm.
		crud.getCrudFormFactory().setVisibleProperties();
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(hasPermission("PAINEL_PRODUCAO_BOX_DELETE"));
		crud.setCrudListener(new LazyCrudListener<ProducaoPainelBox>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ProducaoPainelBox, Void> getDataProvider() {
				// Each grid query becomes an offset-based page request for the current structure,
				// and the count from countByEstrutura is cast to int for the provider.
				return DataProvider.fromCallbacks(
						query -> ppbs.getByEstrutura(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
						query -> (int) ppbs.countByEstrutura(getEstrutura()));
			}

			@Override
			public ProducaoPainelBox add(final ProducaoPainelBox item) {
				return null;
			}

			@Override
			public ProducaoPainelBox update(final ProducaoPainelBox item) {
				return null;
			}

			// Reached through the delete button, which is visible only with
			// PAINEL_PRODUCAO_BOX_DELETE; the method declares the same permission.
			@HasPermissionMethod("PAINEL_PRODUCAO_BOX_DELETE")
			@Override
			public void delete(ProducaoPainelBox item) {
				ppbs.delete(item);
			}
		});
		return crud;
	}

}
