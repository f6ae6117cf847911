/*
 * Dialog that lets the user upload one file and, on Enviar, reads its bytes into memory for a
 * caller to collect. Each call to show rebuilds the content and creates a fresh buffer for the
 * upload. The succeeded listener records a normalized name, and the send button turns the buffered
 * stream into the byte array. Callers call show, then read getFile and getFileName once the dialog
 * closes; clear resets both and the buffer.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;
import br.com.quabedex.commons.FileUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;

import java.io.Serializable;

import org.apache.commons.io.IOUtils;

public class WhatsAppFileDialog extends Dialog {

    private static final long serialVersionUID = 1L;
    /**
     * An empty name means no upload has succeeded yet, which is what the send button checks.
     */
    private String fileName = "";
    private TempFileMultiBuffer mBuffer;
    private byte[] file;

    public String getFileName() {
        return fileName;
    }

    public byte[] getFile() {
        return file;
    }

    public void clear() {
        file = null;
        fileName = "";
        // The buffer exists only after show has run at least once.
        mBuffer.clear();
    }

    public void show() {
        // Removing earlier children lets show be called again without stacking headers and upload
        // fields.
        removeAll();
        setWidth("400px");
        add(UIUtils.createHeader("Enviar Arquivo"));

        mBuffer = new TempFileMultiBuffer();
        Upload upload = new Upload(mBuffer);
        // One file per dialog, matching the single stream read back from the buffer.
        upload.setMaxFiles(1);
        upload.setAcceptedFileTypes(".*");
        upload.setDropLabel(new Span("Solte o arquivo aqui"));

        upload.addSucceededListener((ComponentEventListener<SucceededEvent> & Serializable) event -> {
            // The name is recorded only on success, so a rejected file leaves the send button
            // refusing to send.
            fileName = FileUtil.normalizeFileName(event.getFileName());
            UIUtils.showNotification("Arquivo carregado, clique em enviar");
        });

        upload.addFileRejectedListener((ComponentEventListener<FileRejectedEvent> & Serializable) event -> UIUtils.showNotification("Arquivo invalido"));

        //Cancelar o envio
        Button bClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar janela");
        bClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) click -> close());

        //Enviar aquivo local
        Button bSend = UIUtils.createSmallButton("Enviar", VaadinIcon.FILE_START, "Enviar arquivo");
        bSend.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) click -> {
            if (fileName.isEmpty()) {
                UIUtils.showNotification("Selecione o arquivo.");
            } else {
                try {
                    String extensao = FileUtil.getExtension(fileName, false);
                    // The extension text returned by FileUtil is replaced by its lowercase form,
                    // while the rest of the name keeps its case.
                    fileName = fileName.replace(extensao, extensao.toLowerCase());
                    // Reads the whole buffered upload into memory in one array.
                    file = IOUtils.toByteArray(mBuffer.getInputStream());
                    // Reached only after a successful read; callers decide by reading getFile() and
                    // getFileName().
                    close();
                } catch (Exception ex) {
                    // On failure file is cleared and the dialog stays open.
                    file = null;
                    UIUtils.showNotification(ex.getMessage());
                }
            }
        });

        add(upload, new FooterContainer(bClose, bSend));

        // Opened only after all children and listeners are in place.
        open();
    }

}
