/*
 * Modal waiting dialog showing a message line over an indeterminate progress bar. Escape and
 * outside clicks do not close it, so from the UI it closes only through the optional footer
 * button, and only after confirmation. setText returns the dialog for chaining. close puts the
 * default message back, so a reused instance starts with the standard text.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;

import java.io.Serializable;

public class ProgressBar extends Dialog {

    private static final long serialVersionUID = 1L;
    private final String TEXT_DEFAULT = "Processando, por favor aguarde...";
    private final Div div = new Div();
    private final com.vaadin.flow.component.progressbar.ProgressBar progressBar = new com.vaadin.flow.component.progressbar.ProgressBar();
    /**
     * Always created with its listener, but placed in the footer only when the constructor flag is
     * true.
     */
    Button btnClose = UIUtils.createCloseButton("Fechar");

    public ProgressBar() {
        this.create(false);
    }

    public ProgressBar(Boolean close) {
        this.create(close);
    }

    private void create(Boolean close) {
        this.progressBar.setIndeterminate(true);
        this.div.setText(TEXT_DEFAULT);
        this.setCloseOnEsc(false);
        this.setCloseOnOutsideClick(false);
        this.btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            ConfirmationDialog cd = new ConfirmationDialog("Fechar",
                    "Se voce fechar, o processo PODE ser interrompido. Confirma?");
            cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> {
                cd.close();
            });
            cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) conf -> {
                cd.close();
                // Confirming closes the confirmation first, then this dialog through the
                // overridden close, which also resets the text.
                this.close();
            });
        });

        this.add(this.div, this.progressBar);

        if (close) {
            this.getFooter().add(this.btnClose);
        }

    }

    public ProgressBar setText(String texto) {
        this.div.setText(texto);
        return this;
    }

    @Override
    public void close() {
        super.close();
        // The reset happens after closing, so the next open shows the default message unless
        // setText is called again.
        this.div.setText(TEXT_DEFAULT);
    }

}
