/*
 * A modal "Processing" dialog with a text area and a progress bar. The constructor builds the
 * dialog once. Each show call replaces the text and then opens the dialog.
 */
package br.com.quabedex.commons;

import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.progressbar.ProgressBar;

public class DialogProgressBar extends Dialog {

    private static final long serialVersionUID = 1L;
    Div div;

    private final ProgressBar progressBar = UIUtils.createProgressBar();

    private final String textoDefault = "Esta consulta pode ser de longa duração,<BR>"
            + "dependendo dos filtros utilizados.<BR>"
            + "Assim que finalizar seus dados estarão disponiveis.<BR>"
            + "Qualquer duvida entre em contato com nosso suporte<BR>"
            + "Equipe Suporte";

    public DialogProgressBar() {
        create();
    }

    public void show() {
        this.setText(textoDefault);
        this.open();
    }

    public void show(String text) {
        this.setText(text);
        this.open();
    }

    /**
     * The div must exist before setText runs, because setText writes straight into it.
     */
    private void create() {
        // Esc and outside clicks cannot dismiss the dialog, so the caller has to close it.
        this.setCloseOnEsc(false);
        this.setCloseOnOutsideClick(false);
        this.setWidth("450px");
        this.add(new Component[]{UIUtils.createHeader("Processando...")});
        div = new Div();
        this.setText(textoDefault);
        this.add(new Component[]{div});
        this.add(new Component[]{progressBar});
        this.setModal(true);
    }

    private void setText(String texto) {
        // The text is set as innerHTML, so the BR tags in the default text render as line breaks.
        div.getElement().setProperty("innerHTML", "<span>" + texto + "</span>");
    }

}
