/*
 * Screen restricted to MASTER users that lists accounts whose two-factor authentication is blocked
 * and lets one be unblocked. On attach it checks the session and builds a read-only GridCrud that
 * pages through DoisFatoresService. The Desbloquear button takes the selected row, asks for
 * confirmation, then calls the service and reloads the grid.
 */
package br.com.quabedex.app.features.login;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.login.model.DoisFatoresDesativacao;
import br.com.quabedex.app.features.login.service.DoisFatoresService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

/**
 * RolesAllowed gates routing to the MASTER role. onAttach checks the session again before building
 * any content.
 */
@Route(value = "desbloquear-2fa", layout = MainLayout.class)
@PageTitle("Desbloquear 2FA")
@RolesAllowed("MASTER")
public class DesbloquearDoisFatoresView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final DoisFatoresService dfs;

    /**
     * Kept as a field because the button's click listener reads the grid selection and refreshes
     * the grid after an unblock.
     */
    private GridCrud<DoisFatoresDesativacao> crud;

    @Autowired
    public DesbloquearDoisFatoresView(DoisFatoresService dfs) {
        this.dfs = dfs;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Content is rebuilt on every attach. setViewContent clears the previous content first, so
        // reattaching does not duplicate the grid.
        if (autenticado() && isMaster()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private Component createContent() {
        VerticalContainer v = new VerticalContainer();
        crud = new GridCrud<>(DoisFatoresDesativacao.class);

        // Calling setColumns with no arguments removes the columns generated from the bean's
        // properties, leaving only the three custom columns added below.
        crud.getGrid().setColumns();
        // Renderers dereference getUsuario directly, so each listed entry must have a user
        // attached.
        crud.getGrid().addColumn(new ComponentRenderer<>((DoisFatoresDesativacao df) -> UIUtils.createBreakWrapSpan(df.getUsuario().getNome()))).setHeader("Nome").setFlexGrow(0).setWidth("300px");
        crud.getGrid().addColumn(new ComponentRenderer<>((DoisFatoresDesativacao df) -> UIUtils.createBreakWrapSpan(df.getUsuario().getLogin()))).setHeader("Login").setFlexGrow(0).setWidth("250px");
        crud.getGrid().addColumn(new ComponentRenderer<>((DoisFatoresDesativacao df) -> UIUtils.createBreakWrapSpan(df.getObservacao()))).setHeader("Desativacoes").setFlexGrow(0).setWidth("350px");

        // Hiding the add, update and delete buttons leaves the grid as a read-only listing.
        // Unblocking happens only through the separate button.
        crud.getAddButton().setVisible(false);
        crud.getUpdateButton().setVisible(false);
        crud.getDeleteButton().setVisible(false);

        crud.setCrudListener(new LazyCrudListener<DoisFatoresDesativacao>() {

            private static final long serialVersionUID = 1L;

            @Override
            public DataProvider<DoisFatoresDesativacao, Void> getDataProvider() {
                // Fetches each page through an offset-based request built from the grid query's
                // offset and limit. The count callback narrows the service's count to int, as the
                // data provider requires.
                return DataProvider.fromCallbacks((CallbackDataProvider.FetchCallback<DoisFatoresDesativacao, Void>) query -> dfs.getBloqueados(new OffsetBasedPageRequest(query)).stream(),
                                (CallbackDataProvider.CountCallback<DoisFatoresDesativacao, Void>) query -> (int) dfs.countBloqueados());
            }

            @Override
            public DoisFatoresDesativacao add(DoisFatoresDesativacao domainObjectToAdd) {
                return null;
            }

            @Override
            public DoisFatoresDesativacao update(DoisFatoresDesativacao domainObjectToUpdate) {
                return null;
            }

            @Override
            public void delete(DoisFatoresDesativacao domainObjectToDelete) {
            }

        });

        Button btnDesbloquear = UIUtils.createSmallButton("Desbloquear");
        btnDesbloquear.addClickListener(e -> {
            // Guards against clicking with no row selected before reading from the selection
            // iterator.
            if (crud.getGrid().getSelectedItems().size() <= 0) {
                showNotification("Selecione um usuário para desbloquear");
                return;
            }
            // Only the first selected item is used. When several are selected, the iterator's
            // first element is the one acted on.
            DoisFatoresDesativacao selecionado = crud.getGrid().getSelectedItems().iterator().next();
            if (selecionado == null) {
                showNotification("Selecione um usuário para desbloquear");
                return;
            }

            ConfirmationDialog cd = new ConfirmationDialog("Desbloquear 2FA", "Confirma desbloqueio deste usuário?");
            cd.getCancel().addClickListener(cancel -> {
                cd.close();
            });
            // The dialog closes before the service call. The grid is then refreshed so it
            // re-queries the data provider and shows the updated blocked list.
            cd.getConfirm().addClickListener(conf -> {
                cd.close();
                dfs.desbloquear(selecionado);
                crud.refreshGrid();
            });
        });

        // Places the button above the grid inside the container.
        v.add(btnDesbloquear, crud);

        return v;
    }
}
