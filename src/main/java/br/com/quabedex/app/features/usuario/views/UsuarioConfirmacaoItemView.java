/*
 * A single card in the contact-confirmation flow, for one of the types handled in createCard: main
 * or alternative email, or main or alternative phone. createCard must run first, because it
 * creates the fields and the Confirmar button that the other methods use. Autenticar validates the
 * typed value, stores it in valorEnviado, asks the service to send a code and shows the code row.
 * isValido and change then check the code and write the stored value into the matching user field.
 * Both do nothing useful until autenticar has set valorEnviado.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnvioEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioConfirmacaoService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.strings.FieldMask;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;

public class UsuarioConfirmacaoItemView extends VerticalContainer  {

	private static final long serialVersionUID = 1L;
	private final UsuarioConfirmacaoService service;
	private final UsuarioService usuarioService;
	private EmailField email;
	private TextField celular;
	private TextField txtConfirmacao;
	private Button btnConf;
	/**
	 * The value that last passed validation in autenticar. change saves this value, not the
	 * field's current text, so edits made after sending the code are ignored.
	 */
	private String valorEnviado;

	public UsuarioConfirmacaoItemView(UsuarioConfirmacaoService service,UsuarioService usuarioService) {
		this.service = service;
		this.usuarioService = usuarioService;
	}

	/**
	 * Null until createCard has run.
	 */
	public Button getBtnConfirmar () {
		return btnConf;
	}

	public void change(EstruturaUsuario eu, UsuarioConfirmacaoTipoEnum tipo) {
		// Reloads the user by id. Optional.get throws if the service finds no user.
		Usuario usuario = usuarioService.getById(eu.getUsuario().getId()).get();
		// No code has been sent yet, so nothing is changed or saved.
		if (valorEnviado == null) {
			return;
		}
		// Only the field matching tipo is overwritten. For any other type the user is saved
		// unchanged.
		if (tipo.equals(UsuarioConfirmacaoTipoEnum.EMAIL)) {
			usuario.setEmail(valorEnviado);
		} else if (tipo.equals(UsuarioConfirmacaoTipoEnum.EMAIL_ALTERNATIVO)) {
			usuario.setEmailAlternativo(valorEnviado);
		} else if (tipo.equals(UsuarioConfirmacaoTipoEnum.TELEFONE)) {
			usuario.setCelular(valorEnviado);
		} else if (tipo.equals(UsuarioConfirmacaoTipoEnum.TELEFONE_ALTERNATIVO)) {
			usuario.setCelularAlternativo(valorEnviado);
		}
		usuarioService.salvar(usuario, eu);
	}
	public boolean isValido(EstruturaUsuario eu, UsuarioConfirmacaoTipoEnum tipo) {
		if (valorEnviado == null) {
			return false;
		}
		// The code must be exactly 6 characters. For example, "12345" is rejected without calling
		// the service.
		if (txtConfirmacao.getValue()==null || txtConfirmacao.getValue().length() != 6) {
			return false;
		}
		return this.service.isValid(eu, txtConfirmacao.getValue(), tipo);
	}
	
	public void ocultarConfirmacao() {
		btnConf.setVisible(false);
		txtConfirmacao.setVisible(false);
	}
	
	public void mostrarConfirmacao() {
		txtConfirmacao.setVisible(true);
		btnConf.setVisible(true);
	}

	public VerticalContainer createCard(EstruturaUsuario eu, UsuarioConfirmacaoTipoEnum tipo, boolean changePermition, UsuarioConfirmacaoTipoEnvioEnum tipoEnvio,String thema) {
		Usuario usuario = this.usuarioService.getById(eu.getUsuario().getId()).get();
		// The controls are recreated on every call, so each instance should back only one card.
		btnConf = UIUtils.createSmallButton("Confirmar");
		txtConfirmacao = new TextField("Codigo Verificação");
		this.ocultarConfirmacao();
		// The label says "Principal" only for EMAIL. Every other type says "Alternativo", but this
		// field is added only for the email types.
		email = new EmailField("Email "+(tipo.equals(UsuarioConfirmacaoTipoEnum.EMAIL) ? "Principal":"Alternativo"));
		// When changePermition is false, the inputs and the Autenticar button are hidden, so no
		// code can be requested.
		email.setVisible(changePermition);
		email.setWidthFull();
		celular = new TextField("Celular "+(tipo.equals(UsuarioConfirmacaoTipoEnum.TELEFONE) ? "Principal":"Alternativo"));
		celular.setVisible(changePermition);
		celular.setWidthFull();

		this.setSpacingOn();
		this.setPaddingOn();
		// The thema string is added as a theme name on this container.
		this.getThemeList().add(thema);
		
		switch (tipo) {
		case EMAIL:
			this.add(UIUtils.createHeader("Email Principal"));
			this.add(email);
			if (usuario.getEmail()!=null) email.setValue(usuario.getEmail());
			break;
		case EMAIL_ALTERNATIVO:
			this.add(UIUtils.createHeader("Email Alternativo"));
			this.add(email);
			if (usuario.getEmailAlternativo()!=null) email.setValue(usuario.getEmailAlternativo());
			break;
		case TELEFONE:
			this.add(UIUtils.createHeader("Celular Principal"));
			this.add(celular);
			if (usuario.getCelular()!=null) celular.setValue(usuario.getCelular());
			break;
		case TELEFONE_ALTERNATIVO:
			this.add(UIUtils.createHeader("Celular Alternativo"));
			this.add(celular);
			if (usuario.getCelularAlternativo()!=null) celular.setValue(usuario.getCelularAlternativo());
			break;
		// Types not listed here return null before any confirmation row or button is added, and
		// the caller skips null cards.
		default:
			return null;
		}
		// This row starts hidden because ocultarConfirmacao ran above, and autenticar reveals it.
		this.add(new HorizontalContainer(txtConfirmacao,btnConf).setSpacingOn());
		Button btnAuth = UIUtils.createSmallButton("Autenticar");
		btnAuth.setVisible(changePermition);
		btnAuth.addClickListener(b->{
			this.autenticar(eu, tipo,tipoEnvio);
		});
		this.add(new FooterContainer(btnAuth));
		return this;
	}

	
	public void autenticar(EstruturaUsuario eu, UsuarioConfirmacaoTipoEnum tipo, UsuarioConfirmacaoTipoEnvioEnum tipoEnvio) {
		// Email types read the email field and phone types read the celular field. Each has its
		// own validator below.
		boolean isEmail = tipo.equals(UsuarioConfirmacaoTipoEnum.EMAIL) || tipo.equals(UsuarioConfirmacaoTipoEnum.EMAIL_ALTERNATIVO);
		String valor = isEmail ? email.getValue() : celular.getValue();
		if (isEmail && !ValidationUtil.isValidEmail(valor)) {
			UIUtils.showNotification("Email inválido");
			return;
		}
		if (!isEmail && !TelefoneUtil.isCelular(valor)) {
			UIUtils.showNotification("Telefone inválido");
			return;
		}

		// Set only after validation passes and before sending, so the value the code was sent to
		// is the one change later saves.
		valorEnviado = valor;
		if (isEmail) {
			UIUtils.showNotification("Codigo enviado para "+FieldMask.emailMask(valor)+" verifique sua caixa de entrada, informe o código e clique em confirmar.");
			this.service.sendByEmail(eu, valor, tipo, 30);
		} else {
			// tipoEnvio is read only on this phone path, so email cards can be built with null.
			UIUtils.showNotification("Codigo enviado via "+tipoEnvio.name()+" para "+FieldMask.telMask(valor)+". Informe o código e clique em confirmar.");
			this.service.sendByPhone(eu, valor, tipo, tipoEnvio,30);
		}
		// The code field and Confirmar button appear only after a send was requested.
		this.mostrarConfirmacao();
	}

}
