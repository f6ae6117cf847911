/*
 * Builds a modal yes/no dialog with a title, a multi-line message and Confirm and Cancel buttons.
 * Both constructors store their arguments and call create, which builds the content and opens the
 * dialog at once. No button here closes the dialog, so the caller must attach listeners through
 * getConfirm and getCancel.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

public class ConfirmationDialog extends Dialog {

	private static final long serialVersionUID = 1L;
	/**
	 * These are assigned in create, so they are set once the constructor returns.
	 */
	private Button confirm, cancel;
	private String mensagem;
	private final String titulo;
	private final VaadinIcon iconConfirm;
	private final VaadinIcon iconCancel;

	public ConfirmationDialog(String titulo, String mensagem) {
		this.titulo = titulo;
		this.mensagem = mensagem;
		this.iconCancel = VaadinIcon.CLOSE_CIRCLE;
		this.iconConfirm = VaadinIcon.CHECK_CIRCLE;
		create();
	}

	public ConfirmationDialog(String titulo, String mensagem, VaadinIcon iconConfirm, VaadinIcon iconCancel) {
		this.titulo = titulo;
		this.mensagem = mensagem;
		this.iconCancel = iconCancel;
		this.iconConfirm = iconConfirm;
		create();
	}

	private void create() {
		// Escape and outside clicks are turned off, so the dialog can be left only through the two
		// buttons.
		setCloseOnEsc(false);
		setCloseOnOutsideClick(false);

		this.confirm = UIUtils.createSuccessButton("Confirmar", this.iconConfirm, "");
		// The confirm button disables itself on click, so a double click cannot run the confirm
		// action twice.
		this.confirm.setDisableOnClick(true);
		this.cancel = UIUtils.createErrorButton("Cancelar", this.iconCancel, "");

		VerticalLayout card = new VerticalLayout();
		card.setHeightFull();

		card.add(UIUtils.createHeader(titulo));
		// Each CRLF or LF becomes a break, and one more break is appended; "a\nb" becomes "a<br
		// />b<br/>". The message is then set as HTML inside a span.
		mensagem = mensagem.replaceAll("(\r\n|\n)", "<br />") + "<br/>";
		Div div = new Div();
		div.getElement().setProperty("innerHTML", "<span>" + mensagem + "</span>");
		card.add(div);
		card.add(new FooterContainer(this.cancel, this.confirm));
		add(card);
		open();
	}

	public VaadinIcon getIconConfirm() {
		return iconConfirm;
	}

	public VaadinIcon getIconCancel() {
		return iconCancel;
	}

	public Button getConfirm() {
		return confirm;
	}

	public Button getCancel() {
		return cancel;
	}
}
