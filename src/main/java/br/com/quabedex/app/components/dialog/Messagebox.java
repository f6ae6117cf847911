/*
 * Modal error dialog. The constructor turns off closing by Esc and by clicking outside, so erro()
 * supplies a Fechar button as the user's way to dismiss it.
 */
package br.com.quabedex.app.components.dialog;

import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.NativeButton;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

public class Messagebox extends Dialog {
	private static final long serialVersionUID = 1L;

	public Messagebox() {
		setCloseOnEsc(false);
		setCloseOnOutsideClick(false);
	}

	/**
	 * Each call appends to whatever content the dialog already holds, so two calls on one instance
	 * show both messages.
	 */
	public void erro(String erro) {
		this.add(new Icon(VaadinIcon.CLOSE_CIRCLE_O));
		this.add(new Span(erro));
		NativeButton confirmButton = new NativeButton("Fechar", event -> {
			close();
		});
		this.add(confirmButton);
		this.open();
	}
}
