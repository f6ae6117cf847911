package br.com.quabedex.app.components;

import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * ProcessDialog
 *
 */
public class ProcessDialog extends Dialog {

    private static final long serialVersionUID = 1L;

    /**
     * Construtor
     *
     * @param titulo
     * @param mensagem
     */
    public ProcessDialog(String titulo, String mensagem) {
        super();
        if (mensagem.isBlank()) {
            mensagem = "Não há informações disponíveis";
        }
        // The text is escaped before line breaks become tags, so only the inserted breaks reach
        // innerHTML as markup: "a<b\nc" becomes "a&lt;b<br />c<br/>".
        mensagem = escapeHtml(mensagem).replaceAll("(\r\n|\n)", "<br />") + "<br/>";

        VerticalLayout card = new VerticalLayout();
        card.setHeightFull();
        card.add(UIUtils.createHeader(titulo));

        Div div = new Div();
        div.getElement().setProperty("innerHTML", "<span>" + mensagem + "</span>");

        card.add(div);

        this.add(card);
        // The dialog opens as soon as it is built, so callers do not call open().
        this.open();
    }

    private static String escapeHtml(String texto) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // again.
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

}
