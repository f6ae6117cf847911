/*
 * Modal dialog that checks a two-factor code the user types against a secret, optionally first
 * showing the secret and a QR code to enroll an authenticator app. create builds and opens the
 * dialog. The Autenticar button, or Enter in the field, sends the code and secret to
 * DoisFatoresService.autenticar. On success it sets the flag, calls cancelar for the user and
 * closes. Callers read isAutenticado from an opened-change listener once the dialog has closed.
 */
package br.com.quabedex.app.features.login;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.login.service.DoisFatoresService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.commons.QrCodeUtil;

import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.textfield.TextField;

import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base32;

public class DoisFatoresView extends Dialog {
	private static final long serialVersionUID = 1L;
	private final DoisFatoresService dfs;
	/**
	 * Set to true only after a successful check and reset to false by the close button.
	 */
	private boolean autenticado;

	public DoisFatoresView(DoisFatoresService dfs) {
		this.dfs = dfs;
		this.autenticado = false;
	}

	public boolean isAutenticado() {
		return autenticado;
	}

	public void create(String sc, Usuario u, boolean showQrcode, boolean closeButton) {
		// With Esc and outside clicks disabled, the dialog closes only through the close button or
		// a successful check.
		setCloseOnEsc(false);
		setCloseOnOutsideClick(false);
		Button btn = UIUtils.createButton("Autenticar", "Autenticar seu código");
		// The button disables itself to block double submits, and the failure branch enables it
		// again so the user can retry.
		btn.setDisableOnClick(true);
		Button btnClose = UIUtils.createCloseButton();
		btnClose.setVisible(closeButton);
		btnClose.addClickListener(e->{
			autenticado = false;
			close();
		});
		TextField txtCodigo = new TextField("Digite codigo de 2 fatores");
		txtCodigo.addKeyDownListener(Key.ENTER, e -> btn.click());
		txtCodigo.setAutofocus(true);
		btn.addClickListener(ex -> {
			if (!dfs.autenticar(txtCodigo.getValue(), sc)) {
				btn.setEnabled(true);
				UIUtils.showNotification("Código de autenticação de dois fatores inválido.");
				return;
			}
			autenticado = true;
			// This runs before close(), so it has finished before close listeners read
			// isAutenticado.
			dfs.cancelar(u);
			close();
		});
		VerticalContainer v = new VerticalContainer();
		if (showQrcode) {
			v.add(getQrCode(sc,u));
		} else {
			v.add(UIUtils.createHeader("Autenticação de 2 fatores"));
		}
		v.add(txtCodigo, new FooterContainer(btnClose, btn));
		add(v);
		open();
	}
	
	private VerticalContainer getQrCode(String sc,Usuario u) {
		Base32 base32 = new Base32();
	    // Authenticator apps read the secret as Base32. A 36-character UUID string gives 36 bytes,
	    // which makes 8 groups of 5 bytes and so 64 characters, the last six being '=' padding.
	    sc = base32.encodeToString(sc.getBytes());
		VerticalContainer main = new VerticalContainer();
		main.add(UIUtils.createHeader("QR CODE AUTENTICAÇÃO"));
		TextField txtKey = new TextField("Sua Chave(Não compartilhe)");
		txtKey.setReadOnly(true);
		txtKey.setValue(sc);
		txtKey.setWidthFull();
		main.add(txtKey);
		try {
			String login = u.isMaster() ? "master@exemplocrm" : u.getLogin();
			// URLEncoder turns spaces into '+', which otpauth URIs do not read as a space, so each
			// '+' becomes %20. For example "joao:EXEMPLO APP" becomes "joao%3AEXEMPLO%20APP".
			String url = "otpauth://totp/"
				    + URLEncoder.encode(login + ":EXEMPLO APP", "UTF-8").replace("+", "%20")
				    + "?secret=" + URLEncoder.encode(sc, "UTF-8").replace("+", "%20")
				    + "&issuer=" + URLEncoder.encode(login, "UTF-8").replace("+", "%20");
			Image i = new Image(QrCodeUtil.getQrCode(url), "QR CODE");
			i.setWidth("300px");
			i.setHeight("300px");
			main.add(i);
			return main;
		} catch (Exception e) {
			throw new BusinessException("Erro ao criar QR CODE");
		}
	}
    
public static void main(String[] args) {
	try {
		String sc = "00000000-0000-0000-0000-000000000000";
		Base32 base32 = new Base32();
		System.out.println(base32.encodeToString(sc.getBytes()));
	} catch (Exception e) {
		
	}
}
}
