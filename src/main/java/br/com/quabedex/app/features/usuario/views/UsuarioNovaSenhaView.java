/*
 * Modal dialog that asks for a new password twice, shows the password rules from
 * UsuarioValidacaoSenha.getRegras as HTML, and opens itself during construction. On confirm,
 * UsuarioValidacaoSenha.valido checks the pair and returns a message, where blank means accepted.
 * Only then is UsuarioSenhaService.atualizarSenha called.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioSenhaService;
import br.com.quabedex.app.features.usuario.util.UsuarioValidacaoSenha;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dialog.DialogVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.PasswordField;

import java.io.Serializable;

public class UsuarioNovaSenhaView extends Dialog {

	private static final long serialVersionUID = 1L;

	public UsuarioNovaSenhaView(Usuario u, UsuarioSenhaService usuarioSenhaService, boolean redirect, String theme) {

		addThemeVariants(DialogVariant.LUMO_NO_PADDING);
		// Esc and outside clicks cannot dismiss it. With redirect true the close button is hidden
		// as well, so confirming a valid password is the only way out.
		setCloseOnEsc(false);
		setCloseOnOutsideClick(false);
		Div div = new Div();
		div.getElement().setProperty("innerHTML", UsuarioValidacaoSenha.getRegras());
		PasswordField senha = new PasswordField("Nova Senha");
		PasswordField senhaConf = new PasswordField("Confirme Senha");
		
		Button btnFechar = UIUtils.createSmallButton("Fechar");
		btnFechar.setVisible(!redirect);
		btnFechar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> close());
		
		Button btn = UIUtils.createSmallButton("Confirmar");
		btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)e -> {
			
			// The target user and the service are passed along so the validator can check the new
			// password against that user.
			String erro = UsuarioValidacaoSenha.valido(u, senha.getValue(), senhaConf.getValue(), usuarioSenhaService);
			if(!erro.isBlank()) {
				UIUtils.showNotification(erro);
				return;
			}
			
			Usuario usuario = usuarioSenhaService.atualizarSenha(u, senha.getValue());
			// atualizarSenha returning null is treated as a failure. Either way the dialog closes
			// and the browser moves to "login".
			if(usuario == null)
				UIUtils.showNotification("Erro ao alterar a senha, contacte o suporte.");
			else
				UIUtils.showNotification("Senha alterada com sucesso");
						
			close();
			UI.getCurrent().navigate("login");
		});
		
		VerticalContainer v = new VerticalContainer().setPaddingOn();
		// The caller's theme name is applied to the inner container, not to the dialog.
		v.getThemeList().add(theme);
		v.add(senha, senhaConf, new FooterContainer(btnFechar, btn), div);
		
		add(v);
		// Creating an instance is enough to show the dialog; the caller does not call open().
		open();
	}
}
