/*
 * Lists system tips for master users in a lazily paged grid filtered by title, with its own add,
 * edit and delete buttons in place of the grid's built-in ones. The content is built on attach
 * only when the user is authenticated and a master; otherwise only a notification is shown. Add
 * and edit hand an entity to the shared injected form, and closing that form reloads the grid.
 * Delete goes through a confirmation dialog that removes the single selected row and then reloads
 * the grid.
 */
package br.com.quabedex.app.features.dicasistema;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.dicasistema.model.DicaSistema;
import br.com.quabedex.app.features.dicasistema.service.DicaSistemaService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "dica-sistema", layout = MainLayout.class)
@PageTitle("Cadastro Dica Sistema")
@RolesAllowed("MASTER")
public class DicaSistemaView extends ViewFrame implements SecurityContext {
  private static final long serialVersionUID = 1L;

  private final DicaSistemaService dicaSistemaService;
  private final DicaSistemaForm dicaSistemaForm;

  /**
   * Assigned in createContent; the form listener and every toolbar handler read it when they fire,
   * so they depend on createContent having run.
   */
  private GridCrud<DicaSistema> crud;

  @Autowired
  public DicaSistemaView(DicaSistemaService dicaSistemaService, DicaSistemaForm dicaSistemaForm) {
    this.dicaSistemaService = dicaSistemaService;
    this.dicaSistemaForm = dicaSistemaForm;
  }

  @Override
  protected void onAttach(AttachEvent attachEvent) {
    super.onAttach(attachEvent);
    // Both checks must pass before the grid is built; if either fails, the view content is never
    // set.
    if (autenticado() && isMaster()) {
      setViewContent(createContent());
    } else {
      showNotification("Sem permissão");
    }
  }

  private Component createContent() {
    // Closing the form, whether after saving or cancelling, reloads the grid so changes show up;
    // the lambda reads the crud field only when it fires, after the assignment below.
    dicaSistemaForm.addOpenedChangeListener(e -> {
      if (!e.isOpened())
        crud.refreshGrid();
    });

    crud = new GridCrud<>(DicaSistema.class);

    TextField filter = new TextField();
    filter.setPlaceholder("Filtrar por titulo");
    filter.setClearButtonVisible(true);
    // The filter's current value is read by both data-provider callbacks on every fetch, so the
    // grid shows whatever the field holds at refresh time.
    crud.getCrudLayout().addFilterComponent(filter);
    crud.getAddButton().setText("Adicionar");
    crud.getGrid().setColumns("titulo", "urlYoutube", "nomeImagem");
    crud.getGrid()
        .addColumn(new TextRenderer<>(p -> p.getDataPostagem().format(FormatDate.DATE_BR.toDTF())))
        .setHeader("Data Postagem");
    crud.getGrid().addColumn(new TextRenderer<>(p -> p.getPadrao() ? "SIM" : "NÃO")).setHeader("Padrao");
    // The built-in buttons are hidden and replaced by the toolbar from getOptions; the empty
    // visible-property list leaves the built-in form with no fields.
    crud.getAddButton().setVisible(false);
    crud.getUpdateButton().setVisible(false);
    crud.getDeleteButton().setVisible(false);
    crud.getCrudFormFactory().setVisibleProperties("");
    crud.getCrudLayout().addToolbarComponent(getOptions());

    crud.setCrudListener(new LazyCrudListener<>() {
      private static final long serialVersionUID = 1L;

      @Override
      public DataProvider<DicaSistema, Void> getDataProvider() {
        // The fetch callback turns the grid's offset and limit into a page request, and the count
        // callback casts the service's count to int; both use the same filter value so the total
        // and the pages agree.
        return DataProvider.fromCallbacks(
            query -> dicaSistemaService
                .getAllFilterTitle(filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
            query -> (int) dicaSistemaService.countAllFilterTitle(filter.getValue()));
      }

      // With the built-in add and update buttons hidden, new and edited tips are saved through
      // dicaSistemaForm instead of these methods.
      @Override
      public DicaSistema add(DicaSistema dica) {
        return null;
      }

      @Override
      public DicaSistema update(DicaSistema dica) {
        return null;
      }

      @Override
      public void delete(DicaSistema dica) {
        dicaSistemaService.delete(dica);
      }
    });

    // A change to the filter reloads the grid, which re-runs both callbacks with the new value.
    filter.addValueChangeListener(e -> crud.refreshGrid());
    return crud;
  }

  private HorizontalContainer getOptions() {
    Button btnAdd =
        UIUtils.createSmallButton("Adicionar", VaadinIcon.PLUS, "Adicionar Nova Dica");
    btnAdd.setEnabled(isMaster());
    btnAdd.addClickListener(e -> {
      dicaSistemaForm.create(new DicaSistema());
    });
    Button btnEdit = UIUtils.createSmallButton("Editar", VaadinIcon.PENCIL, "Editar Dica");
    btnEdit.setEnabled(isMaster());
    btnEdit.addClickListener(e -> {
      // Exactly one row must be selected; with none or several, the handler only shows a
      // notification.
      if (crud.getGrid().getSelectedItems().size() != 1) {
        showNotification("Selecione uma dica para editar.");
        return;
      }
      dicaSistemaForm.create(crud.getGrid().getSelectedItems().iterator().next());
    });
    Button btnTrash = UIUtils.createSmallButton("Excluir", VaadinIcon.TRASH, "Excluir");
    btnTrash.setEnabled(isMaster());
    btnTrash.addClickListener(e -> {
      ConfirmationDialog cd = new ConfirmationDialog("Excluir dica", "Confirma exclusão da DICA?");
      cd.getCancel().addClickListener(cancel -> {
        cd.close();
      });
      cd.getConfirm().addClickListener(conf -> {
        // The selection is checked on confirm, not when the dialog is built; if it fails, the
        // dialog is not closed.
        if (crud.getGrid().getSelectedItems().size() != 1) {
          showNotification("Selecione uma dica para excluir");
          return;
        }
        // The refresh comes after the delete so the removed row disappears, and the dialog closes
        // only after both.
        dicaSistemaService.delete(crud.getGrid().getSelectedItems().iterator().next());
        crud.refreshGrid();
        cd.close();
      });

    });
    return new HorizontalContainer(btnAdd, btnEdit, btnTrash);
  }
}
