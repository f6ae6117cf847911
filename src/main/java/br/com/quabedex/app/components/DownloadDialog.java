/*
 * Opens a dialog with a download link for a stored file, identified by its hash and served under a
 * cleaned file name. The file is streamed through a StreamResource from StorageUtil. When the
 * delete flag is set, the stored object is removed after the dialog opens.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.server.StreamResource;

import java.io.Serializable;

public class DownloadDialog extends Dialog implements Serializable {
    private static final long serialVersionUID = 1L;

    public void open(String hash, String nomeArquivo) {
        open(hash, nomeArquivo, false);
    }

    /**
     * Any earlier content is cleared, so the same dialog instance can be reused for another file.
     */
    public void open(String hash, String nomeArquivo, boolean delete) {
        removeAll();

        // A percent sign is spelled out, so "10%.pdf" becomes "10 por cento.pdf". The name then
        // passes through StringUtil.removeBars before it is used as the link text and in the
        // header.
        nomeArquivo = nomeArquivo.replace("%", " por cento");
        nomeArquivo = StringUtil.removeBars(nomeArquivo);

        Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
        btnClose.addClickListener(e -> close());

        StreamResource resource = StorageUtil.getStreamResource(hash, nomeArquivo);
        // If no resource is returned, only a notification is shown and the dialog stays closed,
        // with its content already cleared.
        if (resource == null) {
            UIUtils.showNotification("Erro ao baixar arquivo, tente novamente");
            return;
        }
        // The generic binary type and the attachment disposition make the browser save the file
        // under the cleaned name.
        resource.setContentType("application/octet-stream");
        resource.setHeader("Content-Disposition", "attachment; filename=\"" + nomeArquivo + "\"");

        Anchor anchor = new Anchor(resource, nomeArquivo);
        anchor.setTarget("_blank");
        anchor.setText(nomeArquivo);
        anchor.setTitle("Baixar arquivo processado");
        // With an empty hash the link is hidden, leaving only the title and the close button.
        anchor.setVisible(!hash.isEmpty());

        anchor.getElement().setAttribute("download", true);

        VerticalContainer v = new VerticalContainer().setSpacingOn();
        v.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
        v.add(UIUtils.createHeader("Arquivo disponível"));
        v.add(anchor, btnClose);
        add(v);
        open();

        if (delete) {
            try {
                StorageUtil.deleteObject(hash);
            } catch (Exception e) {
                UIUtils.showError("Erro ao excluir anexo");
            }
        }
    }

}
