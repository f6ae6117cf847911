/*
 * Container dialog that lets the user upload a single file into a TempFileMultiBuffer and hands it
 * to a registered consumer when Confirmar is clicked. The succeeded listener records the file name
 * and MIME type, and confirmar reads the buffer back into an UploadResult, so setListener must be
 * called before confirming. setExtensions limits which files Upload accepts, and detaching the
 * component clears the recorded name, type, accepted types and buffer.
 */
package br.com.quabedex.app.features.shared.model;

import br.com.quabedex.app.components.containers.Container;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.util.MimeType;
import br.com.quabedex.app.features.util.TempFileMultiBuffer;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.upload.FileRejectedEvent;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;

import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;

public class UploadFile extends Container {

    private static final long serialVersionUID = 1L;

    /**
     * mBuffer is the Upload's receiver, so it must be declared before upload, because field
     * initializers run in order.
     */
    private final TempFileMultiBuffer mBuffer = new TempFileMultiBuffer();
    private final Span spanExtension = new Span();
    private final Upload upload = new Upload(mBuffer);
    private String fileName;
    private String mimeType;
    private Consumer<UploadResult> listener;

    public UploadFile() {
        // Limits the picker to one file at a time.
        this.upload.setMaxFiles(1);
        makeScreen();
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
        // Clearing on detach means a reopened dialog starts with no file and no accepted-type
        // restriction.
        unload();
    }

    private void makeScreen() {
        this.setHeader("Upload de Arquivos");
        this.setHeight("230px");
        // Name and MIME type are recorded only after a successful upload; confirmar checks
        // fileName to know a file is there.
        upload.addSucceededListener((SucceededEvent e) -> {
            fileName = e.getFileName();
            mimeType = e.getMIMEType();
        });
        upload.addFileRejectedListener((FileRejectedEvent e) -> {
            UIUtils.showError("Arquivo rejeitado, verifique as extensões permitidas");
        });
        getButtonClose().addClickListener(e -> {
            this.close();
        });
        getButtonSave().setText("Confirmar");
        getButtonSave().addClickListener(e -> {
            confirmar();
        });
        insert(spanExtension, upload);
    }

    /**
     * Returns null when MimeType.getByValue throws, so the UploadResult may carry no MimeType.
     */
    private MimeType getMimeType() {
        try {
            return MimeType.getByValue(mimeType);
        } catch (Exception e) {
            return null;
        }
    }

    public void setListener(Consumer<UploadResult> listener) {
        this.listener = listener;
    }

    /**
     * Each extension gets a trailing comma and the joined string serves both as label and as one
     * accepted-types entry: (".xlsx", ".csv") gives ".xlsx,.csv,".
     */
    public void setExtensions(String... extensoes) {
        StringBuilder e = new StringBuilder();
        for (String extensao : extensoes) {
            e.append(extensao).append(",");
        }
        spanExtension.setText("Extensões Permitidas " + e.toString());
        upload.setAcceptedFileTypes(e.toString());
    }

    /**
     * With no file a warning is shown and with no listener an error, and in both cases the dialog
     * stays open.
     */
    private void confirmar() {
        try {
            if (fileName == null || fileName.isEmpty()) {
                UIUtils.showWarning("Selecione um Arquivo");
                return;
            }

            if (listener == null) {
                UIUtils.showError("Não foi definido um listener para receber o arquivo");
                return;
            }

            UploadResult ur = new UploadResult();
            // mBuffer.getInputStream() is called separately for the stream content and for the
            // byte array.
            ur.setContent(mBuffer.getInputStream());
            ur.setContentByte(IOUtils.toByteArray(mBuffer.getInputStream()));
            ur.setFileName(fileName);
            ur.setMimeType(getMimeType());
            listener.accept(ur);
            // Closes only after the listener returns; if it throws, its message is shown and the
            // dialog stays open.
            close();
        } catch (Exception e) {
            UIUtils.showError(e.getMessage());
        }
    }

    private void unload() {
        // With no arguments, setAcceptedFileTypes removes the restriction; the span's extension
        // text is left as it was.
        this.upload.setAcceptedFileTypes();
        fileName = null;
        mimeType = null;
        mBuffer.clear();
    }
}
