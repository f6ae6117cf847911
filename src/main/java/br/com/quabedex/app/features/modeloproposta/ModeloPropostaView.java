/*
 * Route listing the proposal templates of the current user's structure in a lazily paged grid,
 * with an edit button per row and a toolbar button for new templates. The grid is built on attach,
 * and only for an authenticated user. Creating and editing both go through ModeloPropostaForm; the
 * grid's own delete is the only built-in operation left visible, and only with
 * MODELO_PROPOSTA_DELETE. When a form closes, the grid is reloaded.
 */
package br.com.quabedex.app.features.modeloproposta;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.modeloproposta.model.ModeloProposta;
import br.com.quabedex.app.features.modeloproposta.repository.ModeloPropostaRepository;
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

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "modelo-proposta", layout = MainLayout.class)
@PageTitle("Modelo Proposta")
@RolesAllowed("MODELO_PROPOSTA_VIEW")
public class ModeloPropostaView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final ModeloPropostaRepository repository;
	private final EquipeService equipeService;
	private GridCrud<ModeloProposta> crud;

	@Autowired
	public ModeloPropostaView(final ModeloPropostaRepository repository, final EquipeService equipeService) {
		super();
		this.repository = repository;
		this.equipeService = equipeService;

	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Without authentication the view content is never set; only a notification is shown.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}

	}

	private Component createContent() {
		Button btnAdd = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar modelo");
		btnAdd.addClickListener(e -> openForm(new ModeloProposta()));
		crud = new GridCrud<>(ModeloProposta.class);
		crud.getCrudLayout().addToolbarComponent(btnAdd);
		// Removes the columns generated from the bean so only the three columns added below are
		// shown.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<Button, ModeloProposta>(p -> {
			Button edit = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar modelo");
			edit.addClickListener(ex -> openForm(p));
			return edit;
		})).setFlexGrow(0).setWidth("50px");

		crud.getGrid().addColumn(new ComponentRenderer<Span, ModeloProposta>(p -> UIUtils.createBreakWrapSpan(p.getNome()))).setHeader("Nome").setFlexGrow(0)
				.setWidth("250px");

		crud.getGrid().addColumn(new TextRenderer<ModeloProposta>((p -> p.getAtivo() ? "Ativo" : "Inativo"))).setHeader("Ativo").setFlexGrow(0).setWidth("150px");
		crud.getGrid().setColumnReorderingAllowed(true);

		// The delete confirmation form shows only the template name.
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.DELETE, "nome");
		// The built-in add and update buttons are hidden because the custom add button and the row
		// edit buttons open ModeloPropostaForm instead.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(hasPermission("MODELO_PROPOSTA_DELETE"));

		crud.setCrudListener(new LazyCrudListener<>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ModeloProposta, Void> getDataProvider() {
				// Page and count use the same structure filter so the grid's total matches the
				// rows it fetches; OffsetBasedPageRequest maps the grid's offset and limit to a
				// repository page.
				return DataProvider.fromCallbacks(query -> {
					return repository.findByEstrutura(getEstrutura(), new OffsetBasedPageRequest(query)).stream();

				}, query -> (int) repository.countByEstrutura(getEstrutura()));
			}

			// Not reachable through the hidden buttons; add and update both return null.
			@Override
			public ModeloProposta add(ModeloProposta modeloProposta) {
				return null;
			}

			@Override
			public ModeloProposta update(ModeloProposta modeloProposta) {
				return null;
			}

			@Override
			public void delete(ModeloProposta modeloProposta) {
				repository.delete(modeloProposta);
			}
		});
		return crud;
	}

	/**
	 * The form's constructor already opens the dialog, so only a close listener is added here.
	 */
	private void openForm(ModeloProposta modeloProposta) {
		ModeloPropostaForm form = new ModeloPropostaForm(getEu(), repository, modeloProposta, equipeService);
		form.addOpenedChangeListener((event) -> {
			// Reloads the grid on close so a created or edited template shows its saved values.
			if (!event.isOpened()) {
				crud.refreshGrid();
			}
		});
	}
}
