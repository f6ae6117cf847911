/*
 * Lists the order-stage groups of the current estrutura in a lazily loaded grid and lets the user
 * create, edit or delete them through its own toolbar buttons instead of the built-in crud ones.
 * The content is built on attach, and only when autenticado() passes. The field grupo carries the
 * entity from the add and edit click handlers into form(): null means a new group. The dialog's
 * save handler rebuilds the group's items from the chosen stages, saves through pegs and refreshes
 * the grid.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoEtapaGrupo;
import br.com.quabedex.app.features.pedido.model.PedidoEtapaGrupoItem;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaGrupoService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "atividade-etapas-grupo", layout = MainLayout.class)
@PageTitle("Grupo de Etapas")
@RolesAllowed("ATIVIDADE_ETAPA_GRUPO_VIEW")
public class PedidoEtapaGrupoView extends ViewFrame implements SecurityContext {
    private static final long serialVersionUID = 1L;
    private final PedidoEtapaService pes;
    private final PedidoEtapaGrupoService pegs;
    private GridCrud<PedidoEtapaGrupo> crud;
    /**
     * Group shown in the dialog. The add button sets it to null and the edit button sets it to the
     * grid selection, each just before calling form(), which replaces null with a fresh group.
     */
    private PedidoEtapaGrupo grupo;
    Button btnAdd;
    Button btnEditar;
    Button btnExcluir;

    public PedidoEtapaGrupoView(PedidoEtapaService pes, PedidoEtapaGrupoService pegs) {
        this.pes = pes;
        this.pegs = pegs;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Without authentication only a notification is shown and no grid is created.
        if (autenticado()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private Component createContent() {
        setWidth("600px");


        btnAdd = UIUtils.createSmallButton(VaadinIcon.PLUS, "Criar Novo Grupo");
        // The buttons are always created and shown; hasPermission only decides whether they can be
        // clicked.
        btnAdd.setEnabled(hasPermission("ATIVIDADE_ETAPA_GRUPO_SAVE"));
        btnAdd.addClickListener(e -> {
            // Clearing grupo makes form() start a new group instead of reopening the last one
            // edited.
            grupo = null;
            form();
        });

        btnEditar = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar");
        btnEditar.setEnabled(hasPermission("ATIVIDADE_ETAPA_GRUPO_SAVE"));
        btnEditar.addClickListener(e -> {
            if(crud.getGrid().getSelectedItems().size() > 0){
                // Only the first element of the selection set is taken for editing.
                grupo = crud.getGrid().getSelectedItems().iterator().next();
                form();
            }else{
                showNotification("Selecione um item para editar");
            }
        });

        btnExcluir = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir");
        btnExcluir.setEnabled(hasPermission("ATIVIDADE_ETAPA_GRUPO_DELETE"));
        btnExcluir.addClickListener(e -> {
            if(crud.getGrid().getSelectedItems().size() > 0){
                ConfirmationDialog cd = new ConfirmationDialog("Excluir", "Confirma exclusão");
                cd.getCancel().addClickListener(cancel -> cd.close());
                cd.getConfirm().addClickListener(conf -> {
                    // The item to delete is read from the selection when the user confirms, then
                    // the grid is reloaded so the row disappears.
                    pegs.delete(crud.getGrid().getSelectedItems().iterator().next());
                    cd.close();
                    crud.refreshGrid();
                });
            }else{
                showNotification("Selecione um item para editar");
            }
        });

        VerticalContainer main = new VerticalContainer();
        main.setHeightFull();
        // getGrid() puts btnAdd, btnEditar and btnExcluir into its toolbar, so it has to run after
        // they are created above, or the container would receive nulls.
        main.add(getGrid());
        return main;
    }

    private GridCrud<PedidoEtapaGrupo> getGrid() {
        crud = new GridCrud<>(PedidoEtapaGrupo.class);
        crud.getCrudLayout().addToolbarComponent(new HorizontalContainer(btnAdd, btnEditar, btnExcluir));
        // setColumns() with no arguments drops the columns generated from the bean, so only the
        // nome column added next is shown.
        crud.getGrid().setColumns();
        crud.getGrid().addColumn("nome").setFlexGrow(0).setWidth("380px");
        // With no visible properties the built-in form has no fields; all editing goes through
        // form().
        crud.getCrudFormFactory().setVisibleProperties();
        // The built-in buttons are hidden because the custom toolbar buttons replace them.
        crud.getAddButton().setVisible(false);
        crud.getUpdateButton().setVisible(false);
        crud.getDeleteButton().setVisible(false);
        crud.setCrudListener(new LazyCrudListener<PedidoEtapaGrupo>() {
            private static final long serialVersionUID = 1L;

            @Override
            public DataProvider<PedidoEtapaGrupo, Void> getDataProvider() {
                // Fetch and count both filter by getEstrutura(), so paging stays within the same
                // set. OffsetBasedPageRequest turns the grid query's offset and limit into a page
                // request. The intersection casts make the lambdas Serializable, and the long
                // count is narrowed to int.
                return DataProvider.fromCallbacks(
                        (CallbackDataProvider.FetchCallback<PedidoEtapaGrupo, Void> & Serializable) query -> pegs.getByEstrutura(getEstrutura(), new OffsetBasedPageRequest(query)).stream(),
                        (CallbackDataProvider.CountCallback<PedidoEtapaGrupo, Void> & Serializable) query -> (int) pegs.countByEstrutura(getEstrutura()));
            }

            @HasPermissionMethod("ATIVIDADE_ETAPA_GRUPO_SAVE")
            @Override
            public PedidoEtapaGrupo add(PedidoEtapaGrupo pe) {
                // New groups are tied to the current estrutura before saving.
                pe.setEstrutura(getEstrutura());
                return pegs.save(pe);
            }

            @HasPermissionMethod("ATIVIDADE_ETAPA_GRUPO_SAVE")
            @Override
            public PedidoEtapaGrupo update(PedidoEtapaGrupo pe) {
                return pegs.save(pe);
            }

            @HasPermissionMethod("ATIVIDADE_ETAPA_GRUPO_DELETE")
            @Override
            public void delete(PedidoEtapaGrupo pe) {
                pegs.delete(pe);
            }
        });
        return crud;
    }

    private void form() {
        Dialog d = new Dialog();
        d.setWidth("450px");
        d.setCloseOnOutsideClick(false);

        TextField nome = new TextField("Nome");
        nome.setWidthFull();

        // Only active stages of the current estrutura are offered, labelled by name, origin and
        // type.
        MultiComboBox<PedidoEtapa> cbEtapa = new MultiComboBox<>("Etapas", pes.getAllAtivos(getEstrutura()));
        cbEtapa.setWidthFull();
        cbEtapa.setItemLabelGenerator(PedidoEtapa::getNomeAndOrigemAndTipo);
        // A new group gets its estrutura at once. An existing group preloads its name and the
        // stages of its current items.
        if (grupo == null) {
            grupo = new PedidoEtapaGrupo();
            grupo.setEstrutura(getEstrutura());
        } else {
            // A set is used because the combo box value is a set; duplicate stages across items
            // collapse into one entry.
            Set<PedidoEtapa> etapas = new HashSet<>();
            for (PedidoEtapaGrupoItem pegi : grupo.getItens()) {
                etapas.add(pegi.getPedidoEtapa());
            }
            cbEtapa.setValue(etapas);
            nome.setValue(grupo.getNome());
        }

        Button btnSalvar = UIUtils.createSmallButton("Salvar");
        btnSalvar.addClickListener(e -> {
            // Both checks return early, leaving the dialog open so the user can correct the input.
            if (nome.getValue().isEmpty()) {
                showNotification("Informe um nome para o grupo");
                return;
            }
            if (cbEtapa.getValue().size() <= 0) {
                showNotification("Selecione pelo menos 1 etapa para criar o grupo");
                return;
            }

            // All existing items are removed and then rebuilt from the selection, so deselected
            // stages drop out. Example: a group with stages A and B saved with B and C selected
            // ends up with two new items, for B and C.
            grupo.getItens().removeAll(grupo.getItens());
            for (PedidoEtapa pe : cbEtapa.getValue()) {
                /**
                 * Adicionando os items de cada etapa
                 * para a lista.
                 */
                PedidoEtapaGrupoItem pegi = new PedidoEtapaGrupoItem();
                pegi.setPedidoEtapa(pe);
                // Each item points back to its group as well as being added to the group's list.
                pegi.setPedidoEtapaGrupo(grupo);
                grupo.getItens().add(pegi);
            }

            grupo.setNome(nome.getValue());
            pegs.save(grupo);
            d.close();
            // Refreshing shows a new group or a changed name in the grid.
            crud.refreshGrid();
        });

        Button btnFechar = UIUtils.createSmallButton("Fechar");
        // Closing discards the input, because name and items are only copied into grupo in the
        // save handler.
        btnFechar.addClickListener(e -> d.close());

        d.add(new VerticalContainer(UIUtils.createHeader("Insira as etapas"), nome, cbEtapa, new FooterContainer(btnFechar, btnSalvar)));
        d.open();
    }
}
