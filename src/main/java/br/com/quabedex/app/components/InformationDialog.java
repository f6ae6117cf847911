/*
 * Opens a one-off information dialog with a title, a message and an OK button that closes it. Each
 * call builds and opens a new Dialog, and nothing is returned to the caller.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class InformationDialog {
	
	public static void show(String titulo, String mensagem) {
		Dialog d = new Dialog();
		
		// A null or blank message is replaced by a default text, so the dialog never shows an
		// empty body.
		if(mensagem == null || mensagem.isBlank()) {
			mensagem = "Não há informações disponíveis";		
		}
		
		// Line breaks become HTML breaks, with one trailing break, before the text is set as
		// innerHTML of a span.
		mensagem = mensagem.replaceAll("(\r\n|\n)", "<br />") + "<br/>";
		
		Button confirm = UIUtils.createSuccessButton("OK", VaadinIcon.INFO_CIRCLE_O,  "");
		confirm.addClickListener(e -> d.close());
		VerticalLayout card = new VerticalLayout();
		card.setHeightFull();

		card.add(UIUtils.createHeader(titulo));
		Div div = new Div();
		div.getElement().setProperty("innerHTML",  "<span>" + mensagem + "</span>");		
		card.add(div);
		card.add(new FooterContainer(confirm));
		d.add(card);
		d.open();
	}
}
