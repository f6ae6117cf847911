/*
 * A modal Vaadin dialog that shows how to pay one Stark Bank invoice by PIX. criar rebuilds the
 * content from the invoice each time and then opens the dialog. The two buttons are created once
 * and exposed through getters, so listeners the caller attaches stay valid across repeated criar
 * calls.
 */
package br.com.quabedex.app.features.starkbank;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.commons.QrCodeUtil;

import com.starkbank.Invoice;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.textfield.TextArea;

/**
 * Dialog with the PIX QR code, the copy-and-paste code and the link of a Stark Bank invoice. The
 * caller wires the close and validate buttons.
 */
public class StarkBankQrcodeView extends Dialog {

	private static final long serialVersionUID = 1L;

	private final Button btnClose = UIUtils.createSmallButton("Fechar");

	private final Button btnValidar = UIUtils.createSmallButton("Validar Pagamento");

	public StarkBankQrcodeView() {
		// Outside clicks and Esc do not close the dialog, so the user leaves it through the footer
		// buttons.
		setCloseOnOutsideClick(false);
		setCloseOnEsc(false);
	}

	/**
	 * Fills the dialog with the invoice's payment data and opens it.
	 */
	public void criar(Invoice invoice) {
		// Clears earlier content so that reusing the dialog for another invoice does not stack
		// layouts; the same button instances are added again each time.
		removeAll();
		VerticalContainer v = new VerticalContainer();
		v.setWidth("400px");
		v.add(UIUtils.createHeader("Pagamento via PIX"));
		String brcode = invoice.brcode;
		// The QR image and the copy field appear only when brcode is non-empty. If the QR image
		// cannot be built, a message replaces it, but the copy-and-paste text is still shown.
		if (brcode != null && !brcode.isEmpty()) {
			try {
				Image qr = new Image(QrCodeUtil.getQrCode(brcode), "QR CODE");
				qr.setWidth("250px");
				qr.setHeight("250px");
				v.add(qr);
			} catch (Exception e) {
				v.add(UIUtils.createSmallSpan("Não foi possível gerar o QR Code"));
			}
			TextArea copiaCola = new TextArea("PIX copia e cola");
			copiaCola.setValue(brcode);
			copiaCola.setReadOnly(true);
			copiaCola.setWidthFull();
			v.add(copiaCola);
		}
		if (invoice.link != null) {
			Anchor anchor = new Anchor(invoice.link, "Abrir fatura");
			// The invoice link opens in a new browser tab.
			anchor.setTarget("_blank");
			v.add(anchor);
		}
		v.add(new FooterContainer(btnClose, btnValidar));
		add(v);
		open();
	}

	public Button getBtnClose() {
		return btnClose;
	}

	public Button getBtnValidar() {
		return btnValidar;
	}
}
