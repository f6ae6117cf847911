/*
 * Vaadin dialog that shows a pairing QR code for a WhatsAppConta and tracks its session state
 * through WahaService. The constructor builds the header, instructions, image, status line and
 * footer buttons, then runs one refresh and opens itself, so creating it is enough to show it.
 * Each refresh reads the session status by the account's mooseId. A WORKING status closes the
 * dialog, the scan-waiting status loads a new PNG, and any other status hides the image.
 */
package br.com.quabedex.app.features.waha;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.waha.service.WahaService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.Serializable;

/**
 * Dialog showing the QR code of a NEO account's WAHA session, to be read by the phone of the account's
 * number; it opens itself.
 */
public class WahaQrcodeView extends Dialog {

	private static final long serialVersionUID = 1L;

	private final WhatsAppConta conta;

	private final WahaService wahaService;

	private final Span status = new Span();

	private final Image imagem = new Image();

	public WahaQrcodeView(Usuario usuario, WhatsAppConta conta, WahaService wahaService) {
		this.conta = conta;
		this.wahaService = wahaService;
		setWidth("400px");
		add(UIUtils.createHeader("Conectar WhatsApp " + conta.getNumero()));
		// A null usuario only drops the name prefix. conta must not be null, since its number is
		// read here and in the header.
		add(new Span((usuario == null ? "" : usuario.getNome() + ", ")
				+ "leia o QRCODE com o WhatsApp do número " + conta.getNumero() + " (Aparelhos conectados)."));
		imagem.setWidth("300px");
		add(imagem, status);

		Button bAtualizar = UIUtils.createSmallButton("Atualizar", VaadinIcon.REFRESH, "Atualizar QRCODE");
		// The intersection cast makes the lambda Serializable, so the listener can be serialized
		// along with the dialog in the session.
		bAtualizar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> atualizar());
		Button bFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar janela");
		bFechar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close());
		add(new FooterContainer(bAtualizar, bFechar));

		// Fills the status and image before open is called.
		atualizar();
		open();
	}

	/**
	 * Reloads the session status and, while it waits for pairing, a fresh QR code; closes once connected.
	 */
	private void atualizar() {
		try {
			String s = wahaService.getStatusSession(conta.getMooseId());
			status.setText("Status: " + s);
			// Checked first, so a connected session never requests a QR code.
			if ("WORKING".equals(s)) {
				UIUtils.showNotification("WhatsApp conectado");
				close();
				return;
			}
			if (WahaService.SCAN_QR_CODE.equals(s)) {
				byte[] png = wahaService.getQrcode(conta.getMooseId());
				// The PNG bytes are captured in the resource factory, so each browser fetch reads
				// the same array. A new StreamResource on each refresh gives the image a new URL.
				imagem.setSrc(new StreamResource("qrcode.png", () -> new ByteArrayInputStream(png)));
				imagem.setVisible(true);
			} else {
				imagem.setVisible(false);
			}
		} catch (Exception ex) {
			// A failure in either request lands here. Only the status text changes, and the image
			// keeps whatever content and visibility it had.
			status.setText("Erro ao ler o QRCODE: " + ex.getMessage());
		}
	}

}
