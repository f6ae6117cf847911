/*
 * Shows the WhatsApp numbers blocked for the current user's structure and lets permitted users
 * add, delete or bulk-block them. onAttach builds the screen only for an authenticated user. The
 * grid reads pages and counts through lazy callbacks filtered by the phone list, so the Pesquisar
 * button only has to refresh it. A bulk block takes two steps: the upload fills mBuffer and
 * records the file name, then Processar reads the buffered sheet, sends the numbers to the
 * service, and resets the upload state.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.shared.handle.HandlerExcel;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.features.whatsapp.model.WhatsappBloqueio;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppBloqueioService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.SleepUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import elemental.json.Json;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "whatsapp-bloqueio", layout = MainLayout.class)
@PageTitle("Whatsapp BLoqueio de Números")
@RolesAllowed({"WHATSAPP_BLOQUEIO_VIEW"})
public class WhatsAppBloqueioView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final WhatsAppBloqueioService service;
    private final HandlerExcel handlerExcel = new HandlerExcel();
    // Assigned by getCrud; the Pesquisar and Processar listeners refresh it, and those clicks can
    // only happen after createContent has built it.
    private GridCrud<WhatsappBloqueio> crud;
    // An empty string means no file is waiting; the succeeded listener sets it and Processar
    // clears it after each run.
    private String nomeArquivo = "";
    // Holds the uploaded file from the upload until Processar reads it; it is cleared after
    // processing.
    private TempFileMultiBuffer mBuffer;
    // Read by both the fetch and count callbacks on every grid refresh, so a changed filter
    // applies at the next refresh.
    private ListField listNumeros;
    private Button btnPesquisar;

    @Autowired
    public WhatsAppBloqueioView(WhatsAppBloqueioService service) {
        this.service = service;
    }

    // The whole view is rebuilt on each attach, so returning to the route creates new fields,
    // buffer and grid.
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        if (autenticado()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private VerticalLayout createContent() {
        listNumeros = new ListField(ListFieldTypeEnum.TELEFONE, "Filtrar Números");
        btnPesquisar = UIUtils.createSmallButton("Pesquisar");
        // The button stays disabled until the listener re-enables it at its end, which blocks
        // repeated clicks while the grid reloads.
        btnPesquisar.setDisableOnClick(true);
        btnPesquisar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            crud.refreshGrid();
            btnPesquisar.setEnabled(true);
        });
        VerticalLayout l = new VerticalLayout();
        l.add(createUpload());
        l.add(new HorizontalContainer(listNumeros, btnPesquisar));
        l.add(getCrud());

        return l;
    }

    private GridCrud<WhatsappBloqueio> getCrud() {
        crud = new GridCrud<>(WhatsappBloqueio.class);
        crud.getAddButton().setText("Adicionar");
        // Calling setColumns with no names removes the columns generated from the bean, so only
        // the three added below are shown.
        crud.getGrid().setColumns();
        crud.getGrid().addColumn(
                new ComponentRenderer<>((SerializableFunction<WhatsappBloqueio, Component> & Serializable) item
                        -> UIUtils.createBreakWrapSpan(item.getNumero()))).setHeader("Numero").setFlexGrow(0).setWidth("120px");
        // Nome and Login go through estruturaUsuario and then usuario, so every listed row needs
        // both set.
        crud.getGrid().addColumn(
                new ComponentRenderer<>((SerializableFunction<WhatsappBloqueio, Component> & Serializable) item
                        -> UIUtils.createBreakWrapSpan(item.getEstruturaUsuario().getUsuario().getNome()))).setHeader("Nome").setFlexGrow(0).setWidth("250px");
        crud.getGrid().addColumn(
                new ComponentRenderer<>((SerializableFunction<WhatsappBloqueio, Component> & Serializable) item
                        -> UIUtils.createBreakWrapSpan(item.getEstruturaUsuario().getUsuario().getLogin()))).setHeader("Login").setFlexGrow(0).setWidth("250px");
        // The add form edits only the number; add fills in the owning structure user before
        // saving.
        crud.getCrudFormFactory().setVisibleProperties("numero");
        crud.getAddButton().setVisible(hasPermission("WHATSAPP_BLOQUEIO_SAVE"));
        // Editing is hidden; rows can only be added or deleted.
        crud.getUpdateButton().setVisible(false);
        crud.getDeleteButton().setVisible(hasPermission("WHATSAPP_BLOQUEIO_DELETE"));
        crud.setCrudListener(new LazyCrudListener<>() {

            private static final long serialVersionUID = 1L;

            @Override
            public DataProvider<WhatsappBloqueio, ?> getDataProvider() {
                // Fetch and count use the same structure and filter, so the grid's row count
                // matches the pages it asks for; OffsetBasedPageRequest turns the query's offset
                // and limit into a page request.
                return DataProvider.fromCallbacks(
                        (CallbackDataProvider.FetchCallback<WhatsappBloqueio, Void> & Serializable) query
                        -> service.getByEstrutura(getEstrutura(), listNumeros.getValue(), new OffsetBasedPageRequest(query)).stream(),
                        (CallbackDataProvider.CountCallback<WhatsappBloqueio, Void> & Serializable) query
                        -> (int) service.countByEstrutura(getEstrutura(), listNumeros.getValue())
                );
            }

            @Override
            public WhatsappBloqueio add(WhatsappBloqueio item) {
                // Each new block is tied to the logged-in user's structure user before it is
                // saved.
                item.setEstruturaUsuario(getEu());
                return service.save(item);
            }

            @Override
            public WhatsappBloqueio update(WhatsappBloqueio item) {
                return null;
            }

            @HasPermissionMethod("WHATSAPP_BLOQUEIO_DELETE")
            @Override
            public void delete(WhatsappBloqueio item) {
                // A failed delete is reported through a notification with the exception message
                // and is not propagated.
                try {
                    service.delete(item);
                } catch (Exception e) {
                    showNotification(e.getMessage());
                }
            }
        });

        return crud;
    }

    private VerticalContainer createUpload() {
        mBuffer = new TempFileMultiBuffer();
        Upload upload = new Upload(mBuffer);
        // With a one-file limit, the client refuses more files until its file list is emptied
        // after processing.
        upload.setMaxFiles(1);
        upload.setVisible(hasPermission("WHATSAPP_BLOQUEIO_SAVE"));
        upload.setAcceptedFileTypes(".xlsx");
        // A successful upload only records the file name; the numbers are read when Processar is
        // clicked.
        upload.addSucceededListener((ComponentEventListener<SucceededEvent> & Serializable) event -> {
            nomeArquivo = event.getFileName();
            UIUtils.showNotification("Arquivo carregado, clique em processar");
        });
        upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable) event -> UIUtils.showNotification("Formato inválido, apenas .xlxs"));

        Button processar = UIUtils.createSmallButton("Processar", VaadinIcon.COGS, "Iniciar processamento");
        processar.setDisableOnClick(true);
        // Processar is disabled on click and re-enabled at the end of both branches.
        processar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (nomeArquivo.isEmpty()) {
                UIUtils.showNotification("Selecione o arquivo.");
            } else {
                try {
                    // The buffered stream goes to the Excel handler with index 0; the Set it
                    // returns holds each number once even if the sheet repeats it.
                    Set<String> numeros = handlerExcel.getDadosFromCell(mBuffer.getInputStream(), 0);
                    service.bloquear(getEu(), numeros);
                    showNotification("Numeros bloqueados com sucesso");
                } catch (Exception ex) {
                    showNotification(ex.getMessage());
                }
                // Runs whether blocking succeeded or failed; emptying the client's files property
                // frees the one-file slot for the next upload.
                upload.getElement().setPropertyJson("files", Json.createArray());
                // Pauses three seconds before the grid is reloaded.
                SleepUtil.inSeconds(3);
                crud.refreshGrid();
                // Resetting the name and the buffer means a second click without a new upload only
                // asks the user to select a file.
                nomeArquivo = "";
                mBuffer.clear();
            }
            processar.setEnabled(true);
        });
        VerticalContainer card = new VerticalContainer();
        card.setShadow(Shadow.S);
        card.add(UIUtils.createHeader("Upload arquivos"));
        card.add(upload, new FooterContainer(processar));

        return card;
    }
}
