/*
 * Vaadin page where a user with the PEDIDO_TIM_VIEW role uploads one .xlsx file and starts its
 * processing by PedidoTimService. The upload is stored in a temporary-file buffer. The succeeded
 * listener records the file name, and the button refuses to run until a name is set. After each
 * run the upload list, file name and buffer are reset, so the next file starts clean.
 */
package br.com.quabedex.app.features.tim.service;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import elemental.json.Json;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "tim-pedido-view", layout = MainLayout.class)
@PageTitle("Pedido TIM Atualização")
@RolesAllowed("PEDIDO_TIM_VIEW")
public class PedidoTimView extends ViewFrame implements SecurityContext
{
    private static final long serialVersionUID = 1L;
    /**
     * An empty name means no successful upload. It is set by the succeeded listener and reset after
     * each processing run.
     */
    private String nomeArquivo = "";
    private final PedidoTimService pedidoTimService;
    private TempFileMultiBuffer mBuffer;
    private Upload upload;

    @Autowired
    public PedidoTimView(PedidoTimService pedidoTimService)
    {
        this.pedidoTimService = pedidoTimService;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent)
    {
        super.onAttach(attachEvent);
        // Content is built again on each attach, which creates a new buffer and upload;
        // unauthenticated users only see a notification.
        if (autenticado())
        {
            setViewContent(createContent());
        }
        else
        {
            showNotification("Sem permissão");
        }
    }

    private Component createContent()
    {
        mBuffer = new TempFileMultiBuffer();
        upload = new Upload(mBuffer);
        // One file at a time, matching the single buffer that processar reads.
        upload.setMaxFiles(1);
        upload.setDropLabel(new Span("Arraste arquivos pra cá"));
        upload.setAcceptedFileTypes(new String[]{".xlsx"});
        // Each lambda is cast to an intersection with Serializable so the listener can be
        // serialized along with the view.
        upload.addSucceededListener((ComponentEventListener<SucceededEvent> & Serializable) e ->
        {
            nomeArquivo = e.getFileName();
            UIUtils.showNotification("Arquivo carregado, clique em processar");
        });
        upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable) e ->
        {
            UIUtils.showNotification("Formato inválido, apenas .xlsx");
        });
        Button processar = UIUtils.createSmallButton("Processar Arquivo");
        processar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e ->
        {
            // Guards against clicking before an upload has succeeded, since the buffer would then
            // hold no file.
            if (nomeArquivo.isEmpty())
            {
                showNotification("Selecione o arquivo.");
                return;
            }
            processar();
        });

        VerticalContainer card = new VerticalContainer();
        card.setShadow(Shadow.S);
        card.add(UIUtils.createHeader("Atualizar Pedidos"));
        card.add(upload, new FooterContainer(processar));
        return card;
    }

    private void processar()
    {
        try
        {
            // The service method is asynchronous, so this returns once the job is handed off; the
            // success notice means started, not finished, and the result arrives later as a
            // notification.
            pedidoTimService.importarArquivos(getEu(), mBuffer.getInputStream(), mBuffer.getMimeType());
            showNotification("Processo iniciado com sucesso, ao final você será notificado");
        }
        catch (Exception ex)
        {
            // Only failures raised while starting the job land here; errors inside the import
            // reach the user through the service's notification.
            showNotification(ex.getMessage());
        }
        // Empties the client-side file list so no stale file is shown and a new one can be added
        // under the one-file limit.
        upload.getElement().setPropertyJson("files", Json.createArray());
        nomeArquivo = "";
        mBuffer.clear();
    }
}
