/*
 * Provides a screen, for MASTER users only, that edits Importacoes records (type, field, column
 * name, position) in a GridCrud filtered by a type combo box. onAttach builds the content only
 * when the user is authenticated and master. The grid loads lazily in pages from
 * ImportacoesService, filtered by the combo's current value, and changing the combo reloads it.
 * Only update is exposed: edits go through importacoesService.save, while add and delete are
 * hidden and their listener methods do not persist anything.
 */
package br.com.quabedex.app.features.importacoes;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.features.importacoes.model.Importacoes;
import br.com.quabedex.app.features.importacoes.model.ImportacoesTipoEnum;
import br.com.quabedex.app.features.importacoes.service.ImportacoesService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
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

@Route(value = "importacao-cadastro", layout = MainLayout.class)
@PageTitle("Cadastro colunas importacao")
@RolesAllowed("MASTER")
public class ImportacoesColunasView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private final ImportacoesService importacoesService;
	private GridCrud<Importacoes> crud;
	private ComboBox<ImportacoesTipoEnum> cbTipoFilter;
	
	@Autowired
	public ImportacoesColunasView(ImportacoesService importacoesService) {
		this.importacoesService = importacoesService;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The content is rebuilt on every attach, so new components and a new listener are created
		// each time the view is shown.
		if (autenticado() && isMaster()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		
		//tipo
		cbTipoFilter = new ComboBox<>("Tipo Importação");
		cbTipoFilter.setItems(ImportacoesTipoEnum.values());
		cbTipoFilter.setItemLabelGenerator(ImportacoesTipoEnum::name);
		// The lambda reads crud only when it runs. By then crud has been assigned on the line
		// below, because the value can only change after the view is built.
		cbTipoFilter.addValueChangeListener(e -> crud.refreshGrid());
		
		//tabela
		crud = new GridCrud<>(Importacoes.class);
		crud.getCrudLayout().addToolbarComponent(cbTipoFilter);
		crud.getAddButton().setText("Adicionar");
		// Calling setColumns with no arguments clears the columns generated from the bean, so only
		// the columns added below appear.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn(new ComponentRenderer<Span, Importacoes>( o -> 
				UIUtils.createBreakWrapSpan(o.getTipo().name())))
		.setHeader("Tipo").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new ComponentRenderer<Span, Importacoes>( o -> 
				UIUtils.createBreakWrapSpan(o.getCampo().name())))
		.setHeader("Campo").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn(new ComponentRenderer<Span, Importacoes>( o -> 
				UIUtils.createBreakWrapSpan(o.getNome())))
		.setHeader("Nome Coluna").setFlexGrow(0).setWidth("250px");
		// The position column is added without a header, unlike the three columns above it.
		crud.getGrid().addColumn(new TextRenderer<Importacoes>( o -> o.getPosicao().toString()));
		crud.getGrid().setColumnReorderingAllowed(true);
		crud.getCrudFormFactory().setUseBeanValidation(true);
		// The edit form shows only nome and posicao. Tipo and campo cannot be changed from this
		// screen.
		crud.getCrudFormFactory().setVisibleProperties("nome", "posicao");
		
		//botoes
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(true);
		crud.getDeleteButton().setVisible(false);
		
		//listeners
		crud.setCrudListener(new LazyCrudListener<Importacoes>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<Importacoes, Void> getDataProvider() {
				return DataProvider.fromCallbacks(
						// First callback fetches items based on a query
						query -> importacoesService.getByTipo(cbTipoFilter.getValue(), new OffsetBasedPageRequest(query)).stream(),
						// Second callback fetches the number of items for a query
						query -> (int) importacoesService.countByTipo(cbTipoFilter.getValue()));
			}

			@Override
			public Importacoes add(Importacoes domainObjectToAdd) {
				return domainObjectToAdd;
			}

			@Override
			public Importacoes update(Importacoes domainObjectToUpdate) {
				// The instance returned by save, not the one passed in, is handed back to the
				// grid.
				return importacoesService.save(domainObjectToUpdate);
			}

			@Override
			public void delete(Importacoes domainObjectToDelete) {
			}
		});

		return crud;
	}	

}
