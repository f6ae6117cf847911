// Stand-in for the crudui add-on's GridCrud: a Vaadin Grid with a toolbar of add/update/delete buttons and a Binder form dialog, backed by a LazyCrudListener; written for this project.
package org.vaadin.crudui.crud.impl;

import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.form.CrudFormFactory;
import org.vaadin.crudui.layout.CrudLayout;

import com.vaadin.flow.component.Composite;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSelectionModel;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.data.provider.DataProvider;

/**
 * A grid of beans with a toolbar: refresh, add, update and delete. Add and update open a form dialog built by the
 * {@link CrudFormFactory}; confirming it calls the {@link LazyCrudListener}, whose data provider feeds the grid.
 * Update and delete act on the single selected row.
 */
public class GridCrud<T> extends Composite<CrudLayout> implements HasSize {

	private static final long serialVersionUID = 1L;

	private final Class<T> domainType;
	private final CrudLayout crudLayout = new CrudLayout();
	private final Grid<T> grid;
	private final CrudFormFactory<T> crudFormFactory;
	private final Button findAllButton = new Button(VaadinIcon.REFRESH.create());
	private final Button addButton = new Button(VaadinIcon.PLUS.create());
	private final Button updateButton = new Button(VaadinIcon.PENCIL.create());
	private final Button deleteButton = new Button(VaadinIcon.TRASH.create());
	private LazyCrudListener<T> crudListener;

	public GridCrud(Class<T> domainType) {
		this.domainType = domainType;
		this.crudFormFactory = new CrudFormFactory<>(domainType);
		this.grid = new CrudGrid<>(domainType, this);

		findAllButton.getElement().setAttribute("title", "Atualizar");
		addButton.getElement().setAttribute("title", "Adicionar");
		updateButton.getElement().setAttribute("title", "Editar");
		deleteButton.getElement().setAttribute("title", "Excluir");
		addButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		deleteButton.addThemeVariants(ButtonVariant.LUMO_ERROR);

		findAllButton.addClickListener(e -> refreshGrid());
		addButton.addClickListener(e -> openForm(CrudOperation.ADD, crudFormFactory.newInstance()));
		updateButton.addClickListener(e -> selected(CrudOperation.UPDATE));
		deleteButton.addClickListener(e -> selected(CrudOperation.DELETE));

		crudLayout.addCrudButton(findAllButton);
		crudLayout.addCrudButton(addButton);
		crudLayout.addCrudButton(updateButton);
		crudLayout.addCrudButton(deleteButton);
		crudLayout.setMainComponent(grid);
		selectionChanged();
		setSizeFull();
	}

	@Override
	protected CrudLayout initContent() {
		return crudLayout;
	}

	public Grid<T> getGrid() {
		return grid;
	}

	public CrudLayout getCrudLayout() {
		return crudLayout;
	}

	public CrudFormFactory<T> getCrudFormFactory() {
		return crudFormFactory;
	}

	public Button getFindAllButton() {
		return findAllButton;
	}

	public Button getAddButton() {
		return addButton;
	}

	public Button getUpdateButton() {
		return updateButton;
	}

	public Button getDeleteButton() {
		return deleteButton;
	}

	/** Sets the back end; the grid then loads its rows from the listener's data provider. */
	@SuppressWarnings("unchecked")
	public void setCrudListener(LazyCrudListener<T> crudListener) {
		this.crudListener = crudListener;
		grid.setItems((DataProvider<T, Void>) crudListener.getDataProvider());
	}

	/**
	 * Reloads the grid's rows: asks the listener for its data provider again, since a listener may
	 * build a new one from the current filter values.
	 */
	@SuppressWarnings("unchecked")
	public void refreshGrid() {
		if (crudListener != null) {
			grid.setItems((DataProvider<T, Void>) crudListener.getDataProvider());
		} else {
			grid.getDataProvider().refreshAll();
		}
		selectionChanged();
	}

	private void selectionChanged() {
		boolean one = grid.getSelectedItems().size() == 1;
		updateButton.setEnabled(one);
		deleteButton.setEnabled(one);
	}

	private void selected(CrudOperation operation) {
		if (grid.getSelectedItems().size() != 1) {
			Notification.show("Selecione um registro");
			return;
		}
		openForm(operation, grid.getSelectedItems().iterator().next());
	}

	private void openForm(CrudOperation operation, T bean) {
		if (crudListener == null) {
			throw new IllegalStateException("GridCrud<" + domainType.getSimpleName() + "> has no CrudListener");
		}
		CrudFormFactory.Form<T> form = crudFormFactory.buildForm(operation, bean);
		Dialog dialog = new Dialog();
		dialog.setHeaderTitle(switch (operation) {
			case ADD -> "Adicionar";
			case UPDATE -> "Editar";
			case DELETE -> "Excluir?";
			case READ -> "Detalhes";
		});
		dialog.add(form.getLayout());
		dialog.setWidth("min(90vw, 800px)");

		Button cancel = new Button("Cancelar", e -> dialog.close());
		Button confirm = new Button(operation == CrudOperation.DELETE ? "Excluir" : "Salvar");
		confirm.addThemeVariants(operation == CrudOperation.DELETE ? ButtonVariant.LUMO_ERROR : ButtonVariant.LUMO_PRIMARY);
		confirm.addClickListener(e -> {
			switch (operation) {
			case ADD -> {
				if (!form.writeIfValid(bean)) {
					return;
				}
				crudListener.add(bean);
				Notification.show("Registro adicionado");
			}
			case UPDATE -> {
				if (!form.writeIfValid(bean)) {
					return;
				}
				crudListener.update(bean);
				Notification.show("Registro atualizado");
			}
			case DELETE -> {
				crudListener.delete(bean);
				grid.deselectAll();
				Notification.show("Registro excluído");
			}
			case READ -> {
			}
			}
			dialog.close();
			refreshGrid();
		});
		confirm.setVisible(operation != CrudOperation.READ);
		dialog.getFooter().add(cancel, confirm);
		dialog.addOpenedChangeListener(e -> {
			if (!e.isOpened()) {
				form.unbind();
			}
		});
		dialog.open();
	}

	/** The grid of a GridCrud: keeps the update/delete buttons in step with the selection in any selection mode. */
	private static class CrudGrid<T> extends Grid<T> {

		private static final long serialVersionUID = 1L;

		private final GridCrud<T> crud;

		CrudGrid(Class<T> beanType, GridCrud<T> crud) {
			super(beanType);
			this.crud = crud;
			addSelectionListener(e -> crud.selectionChanged());
		}

		@Override
		protected void setSelectionModel(GridSelectionModel<T> model, SelectionMode selectionMode) {
			super.setSelectionModel(model, selectionMode);
			if (crud != null) {
				model.addSelectionListener(e -> crud.selectionChanged());
				crud.selectionChanged();
			}
		}
	}
}
