/*
 * Lists WhatsApp accounts in a lazily paged grid filtered by getEu(), with toolbar buttons to add
 * or edit an account through the injected form dialog, and to connect, disconnect or read a QR
 * code for accounts whose provider is NEO. Session state comes from the WAHA service, keyed by the
 * account's mooseId. Both the button handlers and a per-row Status column query it. The grid
 * exists only after the view is attached for an authenticated user. Listeners on the form and QR
 * dialogs refresh the grid when those dialogs close, so status changes show up.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.waha.WahaQrcodeView;
import br.com.quabedex.app.features.waha.service.WahaService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "cadastro-contas-whatsapp", layout = MainLayout.class)
@PageTitle("Cadastro de contas de Whatsapp")
@RolesAllowed("WHATSAPP_CONTA_VIEW")
public class WhatsAppContaView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final WhatsAppContaService wcs;
    private final WhatsAppContaFormView formView;
    private final WahaService wahaService;

    /**
     * Assigned only in createContent, which runs on attach for authenticated users. The close
     * listener registered in the constructor reads it, so it relies on createContent having
     * already run when the form first closes.
     */
    private GridCrud<WhatsAppConta> crud;

    @Autowired
    public WhatsAppContaView(WhatsAppContaService wcs,WhatsAppContaFormView formView, WahaService wahaService) {
        this.wcs = wcs;
        this.wahaService = wahaService;
        this.formView = formView;
        // The grid is refreshed when the form dialog closes, so the saved entity shows up
        // without a manual reload. The form is owned by this view: one listener is enough.
        formView.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) listen -> {
            if (!listen.isOpened())
                crud.refreshGrid();
        });
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        if (autenticado()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private Component createContent() {
        var btnAdd = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar nova conta");
        // Add and edit are visible only to master users. The QR, connect and disconnect buttons
        // have no such check here.
        btnAdd.setVisible(isMaster());
        btnAdd.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The same form handles creation, given a blank entity, and editing, given the
            // selected row.
            formView.create(new WhatsAppConta());
        });

        var btnEdit = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar conta");
        btnEdit.setVisible(isMaster());
        btnEdit.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (crud.getGrid().getSelectedItems().isEmpty()) {
                showNotification("Selecione uma conta para editar");
                return;
            }
            // Uses the first item of the grid selection. An empty selection was rejected just
            // above.
            formView.create(crud.getGrid().getSelectedItems().iterator().next());
        });

        var btnQrcode = UIUtils.createSmallButton(VaadinIcon.QRCODE, "Ler QRCODE");
        btnQrcode.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (crud.getGrid().getSelectedItems().isEmpty()) {
                showNotification("Selecione uma conta para CONECTAR");
                return;
            }
            var conta = crud.getGrid().getSelectedItems().iterator().next();
            if (!conta.getFornecedor().equals(WhatsAppFornecedorEnum.NEO)) {
                showNotification("Apenas contas NEO podem ser conectadas");
                return;
            }
            try {
                // The QR dialog only makes sense while WAHA reports SCAN_QR_CODE. Comparing with
                // the literal first lets a null status reach the message instead of throwing.
                var statusSession = wahaService.getStatusSession(conta.getMooseId());
                if (!"SCAN_QR_CODE".equals(statusSession)){
                    showNotification("O numero esta no status " + statusSession+" primeiro precisa inicializa-lo e aguardar aparecer o status SCAN_QR_CODE");
                    return;
                }
                var qrcode = new WahaQrcodeView(getUsuario(), conta, wahaService);
                // Refreshing on close lets the Status column show the session state reached after
                // scanning.
                qrcode.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) listen -> {
                    if (!listen.isOpened())
                        crud.refreshGrid();
                });
            }catch (Exception ex){
                // Any failure from the WAHA call, including an unknown session, is shown as the
                // raw exception message.
                showNotification(ex.getMessage());
            }
        });

        var btnConnect = UIUtils.createSmallButton(VaadinIcon.SIGN_IN, "Conectar");
        btnConnect.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {

            var cd = new ConfirmationDialog("Conectar Instancia","Confirma a conexão desta instancia?");

            cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) a -> {
                cd.close();
            });

            cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) b -> {
                // Closing first means every path below, early returns included, leaves the dialog
                // closed. The selection is read at confirm time, not when Conectar was clicked.
                cd.close();
                if (crud.getGrid().getSelectedItems().isEmpty()) {
                    showNotification("Selecione uma conta para CONECTAR");
                    return;
                }
                var conta = crud.getGrid().getSelectedItems().iterator().next();
                if (!conta.getFornecedor().equals(WhatsAppFornecedorEnum.NEO)) {
                    showNotification("Apenas contas NEO podem ser conectadas");
                    return;
                }
                try {
                    var statusSession = wahaService.getStatusSession(conta.getMooseId());
                    // Connect acts on the current status. A null status means no session exists,
                    // so one is created with the account's webhook URL. WORKING does nothing, and
                    // STOPPED is sent "start". SCAN_QR_CODE points the user to the QR button, and
                    // any other value gets an instruction message. Example: a STOPPED account
                    // moves on to "start" here, and once WAHA later reports SCAN_QR_CODE the QR
                    // button opens the dialog.
                    if (statusSession == null){
                        wahaService.saveSession(conta, getEu(), conta.getUrlWebhook());
                        crud.refreshGrid();
                        showNotification("Conta inexiste, criando, aguarde alguns instantes para inicializar");
                        return;
                    }else {
                        if (statusSession.equals("WORKING")) {
                            showNotification("Numero ja esta ativo e funcional. Caso haja algum problema, desconecte e conecte novamente");
                            return;
                        }
                        if (statusSession.equals("STOPPED")) {
                            wahaService.changeStatusSession(conta.getMooseId(),"start");
                            crud.refreshGrid();
                            showNotification("Numero esta sendo iniciado, aguarde alguns instantes e depois Leia o QRCODE");
                            return;
                        }
                        if (statusSession.equals("SCAN_QR_CODE")){
                            showNotification("Numero ja esta inicializado, clique em LER QRCODE");
                        } else {
                            showNotification("Para ler o QRCODE o status deve ser SCAN_QR_CODE, se estiver STTOPED, por favor clique em iniciar, se estiver inicializando, aguarde mais alguns instantes e clique em LER QRCODE");
                        }
                    }
                }catch (Exception ex){
                    showNotification("Erro ao conectar "+ex.getMessage());
                }
                // Reached only for SCAN_QR_CODE, other statuses or an exception. The create and
                // start branches refresh and return on their own.
                crud.refreshGrid();
            });
        });

        var btnDisconnect = UIUtils.createSmallButton(VaadinIcon.SIGN_OUT, "Desconectar");
        btnDisconnect.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {

            var cd = new ConfirmationDialog("Desconexao Instancia","Confirma a Desconexão desta instancia?");

            cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) a -> {
                cd.close();
            });

            cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) b -> {
                cd.close();
                if (crud.getGrid().getSelectedItems().isEmpty()) {
                    showNotification("Selecione uma conta para DESCONECTAR");
                    return;
                }
                var conta = crud.getGrid().getSelectedItems().iterator().next();
                if (!conta.getFornecedor().equals(WhatsAppFornecedorEnum.NEO)) {
                    showNotification("Apenas contas NEO podem ser desconectadas");
                    return;
                }
                try {
                    // Sends "stop" without checking the current status. The success message
                    // appears whenever the call returns without throwing.
                    wahaService.changeStatusSession(conta.getMooseId(),"stop");
                    showNotification("Desconectada com sucesso");
                }catch (Exception ex){
                    showNotification(ex.getMessage());
                }
                // Runs after both success and failure so the Status column is re-queried.
                crud.refreshGrid();
            });
        });


        crud = new GridCrud<>(WhatsAppConta.class);
        crud.getCrudLayout().addToolbarComponent(new HorizontalContainer(btnAdd, btnEdit, btnConnect, btnQrcode,btnDisconnect));
        // Called with no names, this removes the columns generated from the bean, so only the
        // columns added below appear.
        crud.getGrid().setColumns();
        crud.getGrid().addColumn(
                new ComponentRenderer<>((SerializableFunction<WhatsAppConta, Component> & Serializable) entity ->
                        UIUtils.createBreakWrapSpan(entity.getNumero())))
                .setHeader("Número")
                .setFlexGrow(0).setWidth("200px");
        crud.getGrid().addColumn(
                        new ComponentRenderer<>((SerializableFunction<WhatsAppConta, Component> & Serializable) entity ->
                                UIUtils.createBreakWrapSpan(entity.isAtivo() ? "ATIVO" : "INATIVO")))
                .setHeader("Ativo")
                .setFlexGrow(0).setWidth("120px");
        crud.getGrid().addColumn(
                        new ComponentRenderer<>((SerializableFunction<WhatsAppConta, Component> & Serializable) entity ->
                                UIUtils.createBreakWrapSpan(entity.getTemplateName())))
                .setHeader("Template Name")
                .setFlexGrow(0).setWidth("200px");
        // The column headed Token shows mooseId, the same id passed to every WAHA call in this
        // view.
        crud.getGrid().addColumn(
                        new ComponentRenderer<>((SerializableFunction<WhatsAppConta, Component> & Serializable) entity ->
                                UIUtils.createBreakWrapSpan(entity.getMooseId())))
                .setHeader("Token")
                .setFlexGrow(0).setWidth("200px");

        crud.getGrid().addColumn(
                        new ComponentRenderer<>((SerializableFunction<WhatsAppConta, Component> & Serializable) entity ->
                                UIUtils.createBreakWrapSpan(entity.getFornecedor().name())))
                .setHeader("Fornecedor")
                .setFlexGrow(0).setWidth("200px");

        // The renderer calls WAHA for every NEO row each time that row is rendered. STOPPED is
        // shown on red, STARTING on blue, WORKING on green and SCAN_QR_CODE on orange, and other
        // statuses are left unstyled. Non-NEO rows get an empty Span. Any exception gives an empty
        // Div, and that includes a null status, which makes status.equals throw.
        crud.getGrid().addColumn(
                new ComponentRenderer<>( ((SerializableFunction<WhatsAppConta, Component> & Serializable) entity ->{
                   try {
                       if (entity.getFornecedor().equals(WhatsAppFornecedorEnum.NEO)) {
                           var status = wahaService.getStatusSession(entity.getMooseId());
                           var span =  UIUtils.createBreakWrapSpan(status);
                           if (status.equals("STOPPED")){
                               span.getStyle().set("color",Color.WHITE.getValue());
                               span.getStyle().set("background-color",Color.RED.getValue());
                               return span;
                           }
                           if (status.equals("STARTING")) {
                               span.getStyle().set("color", Color.WHITE.getValue());
                               span.getStyle().set("background-color", Color.BLUE.getValue());
                               return span;
                           }
                           if (status.equals("WORKING")) {
                               span.getStyle().set("color", Color.WHITE.getValue());
                               span.getStyle().set("background-color", Color.GREEN.getValue());
                               return span;
                           }
                           // No early return: it falls through to the shared return below with the
                           // same effect.
                           if (status.equals("SCAN_QR_CODE")) {
                               span.getStyle().set("color", Color.WHITE.getValue());
                               span.getStyle().set("background-color", Color.ORANGE.getValue());
                           }
                           return span;
                       } else {
                           return new Span();
                       }
                   }catch (Exception ex){
                       return new Div();
                   }
                })))
                .setHeader("Status")
                .setFlexGrow(0).setWidth("160px");

        // With the built-in CRUD buttons hidden, changes go through the form dialog opened by the
        // toolbar buttons.
        crud.getAddButton().setVisible(false);
        crud.getUpdateButton().setVisible(false);
        crud.getDeleteButton().setVisible(false);

        crud.setCrudListener(new LazyCrudListener<WhatsAppConta>() {
            private static final long serialVersionUID = 1L;

            @Override
            public DataProvider<WhatsAppConta, Void> getDataProvider() {
                // Both callbacks are scoped by getEu(). The fetch turns the grid query's offset
                // and limit into an OffsetBasedPageRequest, so offset 50 with limit 50 asks for
                // the second page of 50. The count narrows the service's long result to int.
                return DataProvider.fromCallbacks(
                        (CallbackDataProvider.FetchCallback<WhatsAppConta, Void> & Serializable) query -> wcs.getByEstrutura(getEu(), new OffsetBasedPageRequest(query)).stream(),
                        (CallbackDataProvider.CountCallback<WhatsAppConta, Void> & Serializable) query -> (int) wcs.contByEstrutura(getEu())
                );
            }

            @Override
            public WhatsAppConta add(WhatsAppConta entity) {
                // Add and update both delegate to save, so the service decides between insert and
                // update.
                return wcs.save(entity);
            }

            @Override
            public WhatsAppConta update(WhatsAppConta entity) {
                return wcs.save(entity);
            }

            @Override
            public void delete(WhatsAppConta entity) {
            }

        });


        return crud;
    }


}
