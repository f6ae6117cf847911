/*
 * Builds the login screen that anyone may open and signs a user in with two checks: login and
 * password, then a second-factor code. Picking a delivery mode in the radio group asks
 * UsuarioConfirmacaoService to send a code to the login typed so far. Typing six characters into
 * the code field clicks the login button. The button's handler checks for maintenance, validates
 * the form, checks the second factor and authenticates the password, in that order, then navigates
 * to billing or home. Any failure is shown in one error div, and focusing a field hides it again.
 */
package br.com.quabedex.app.features.login;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.login.service.DoisFatoresService;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnvioEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioConfirmacaoService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.auth.AnonymousAllowed;

@AnonymousAllowed
@PageTitle("Login")
@Route(value = "login")
public class LoginView extends VerticalLayout implements BeforeEnterObserver, SecurityContext {
	private static final long serialVersionUID = 1L;
	private final DoisFatoresService doisFatoresService;
	private final UsuarioConfirmacaoService usuarioConfirmacaoService;
	private final UsuarioService usuarioService;
	private final ConfigurationsService configurationsService;
	private final EstruturaComplementoService estruturaComplementoService;
	/**
	 * Form components are kept as fields because the listeners, logar() and the validators read
	 * them after getForm() builds them. They stay null until the constructor calls create().
	 */
	private TextField txtLogin;
	private PasswordField txtSenha;
	private RadioButtonGroup<String> rb;
	private TextField txtCodigo;
	private Div divErro;
	private Button btnLogar;
	private Anchor anchorForget;
	private Anchor anchorHelp;

	/**
	 * The services must be assigned before create() runs, because getForm() reads
	 * configurationsService to decide whether SMS is offered.
	 */
	public LoginView(DoisFatoresService doisFatoresService, UsuarioConfirmacaoService usuarioConfirmacaoService, UsuarioService usuarioService,
			ConfigurationsService configurationsService, EstruturaComplementoService estruturaComplementoService) {
		this.usuarioService = usuarioService;
		this.estruturaComplementoService = estruturaComplementoService;
		this.configurationsService = configurationsService;
		this.doisFatoresService = doisFatoresService;
		this.usuarioConfirmacaoService = usuarioConfirmacaoService;
		getElement().getThemeList().add("dark");
		getStyle().set("background-size", "cover");
		setAlignItems(Alignment.CENTER);
		setJustifyContentMode(JustifyContentMode.CENTER);
		setWidthFull();
		setHeightFull();
		this.create();
	}

	private void create() {
		VerticalLayout mainContainer = new VerticalLayout();
		mainContainer.setPadding(true);
		mainContainer.setSpacing(true);
		mainContainer.setAlignItems(Alignment.CENTER);
		mainContainer.setJustifyContentMode(JustifyContentMode.CENTER);
		mainContainer.add(getForm());
		add(mainContainer);
	}

	private VerticalLayout getForm() {
		divErro = new Div();
		divErro.setVisible(false);
		divErro.setWidthFull();
		divErro.addClassNames("text-error", "items-center", "text-xs");
		txtLogin = new TextField("Login");
		txtLogin.setId("txtLogin");
		txtLogin.setWidthFull();
		txtLogin.addFocusListener(e -> this.setError(""));

		txtSenha = new PasswordField("Senha");
		txtSenha.setWidthFull();
		txtSenha.setId("txtSenha");
		txtSenha.addFocusListener(e -> this.setError(""));

		rb = new RadioButtonGroup<String>("Modo de Autenticao");
		rb.setId("rbTipoAutenticacao");
		// SMS is offered only when the AUTENTICACAO_SMS configuration is true. Otherwise the user
		// can pick only the authenticator app or e-mail.
		if (configurationsService.get(ConfigurationEnum.AUTENTICACAO_SMS).isTrue()) {
			rb.setItems("Autenticador", "E-mail", "SMS");
		} else {
			rb.setItems("Autenticador", "E-mail");
		}
		// The value is set before the change listener is added, so nothing is sent when the page
		// loads.
		rb.setValue("Autenticador");
		// Each change sends a code at once to whatever login is typed, so the login must be filled
		// in before the mode is switched. Switching back to Autenticador lands in the default
		// branch and only shows a notification. A null value is ignored.
		rb.addValueChangeListener(e -> {
			if (null != e.getValue()) {
				switch (e.getValue()) {
				case "Whatsapp":
					usuarioConfirmacaoService.sendForLogin(txtLogin.getValue(), UsuarioConfirmacaoTipoEnvioEnum.WHATSAPP);
					UIUtils.showNotification("Enviado via WHATSAPP com sucesso");
					break;
				case "SMS":
					usuarioConfirmacaoService.sendForLogin(txtLogin.getValue(), UsuarioConfirmacaoTipoEnvioEnum.SMS);
					UIUtils.showNotification("Enviado via SMS com sucesso");
					break;
				case "E-mail":
					usuarioConfirmacaoService.sendForLogin(txtLogin.getValue(), UsuarioConfirmacaoTipoEnvioEnum.EMAIL);
					UIUtils.showNotification("Enviado via E-MAIL com sucesso");
					break;
				default:
					UIUtils.showNotification("Tipo de envio nao identificado?");
					break;
				}
			}
		});

		txtCodigo = new TextField("Codigo 2FA");
		txtCodigo.setId("txtCodigo");
		txtCodigo.setWidthFull();
		txtCodigo.addFocusListener(e -> this.setError(""));
		txtCodigo.addValueChangeListener(e -> {
			this.setError("");
			// submit automatically once a full 6-character code is entered
			if (txtCodigo.getValue().length() == 6) {
				// clickInClient triggers the click in the browser, so disable-on-click and the
				// click listener run as they would for a real click.
				btnLogar.clickInClient();
			}
		});

		btnLogar = UIUtils.createButton("Logar", "Logar", ButtonVariant.LUMO_PRIMARY);
		// Disabling on click blocks a second submission while logar() runs. The listener
		// re-enables the button afterwards whether login succeeded or not, because logar() catches
		// its own exceptions.
		btnLogar.setDisableOnClick(true);
		btnLogar.setId("btnLogar");
		btnLogar.setWidthFull();
		btnLogar.addClickListener(e -> {
			this.logar();
			btnLogar.setEnabled(true);
		});

		anchorForget = new Anchor("recuperar-acesso", "Recuperar Meu Acesso");

		anchorHelp = new Anchor("https://wa.me/550000000000", "Precisa de ajuda? Clique aqui");
		anchorHelp.setTarget("_blank");

		VerticalLayout lay = this.getContainer();
		lay.addClassName("rounded-l");
		lay.add(divErro, txtLogin, txtSenha, rb, txtCodigo, btnLogar, anchorForget, anchorHelp);
		return lay;
	}

	private void logar() {
		try {
			// getValor() is compared with the exact text "true", so any other value, such as
			// "TRUE", lets login continue.
			if (configurationsService.get(ConfigurationEnum.MANUTENCAO).getValor().equals("true")) {
				UIUtils.showNotification("Estamos em manutencao, por favor tente mais tarde");
				return;
			}
			// Empty fields are rejected before any code is checked. The password is authenticated
			// only after validar2fa returns without throwing.
			validarFormulario();
			validar2fa();
			usuarioService.autenticar(txtLogin.getValue(), txtSenha.getValue());
			// Users of an inadimplente structure go to the billing route if they hold
			// COBRANCA_VIEW or have the PROPRIETARIO profile. Everyone else goes home.
			// getEstrutura and getUsuario come from SecurityContext and are read after autenticar.
			if (estruturaComplementoService.getComplementos(getEstrutura()).getCobrancaAssinatura().isInadimplente()
					&& (hasPermission("COBRANCA_VIEW") || getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO))) {
				UI.getCurrent().navigate("cobranca");
			} else {
				UI.getCurrent().navigate("home");
			}
		} catch (Exception ex) {
			this.setError(ex.getMessage());
		}
	}

	/**
	 * Both missing-field messages are collected before throwing. For example, with both fields
	 * blank the message is "Informe seu Login<BR>Informe sua Senha<BR>", which setError shows as
	 * two lines.
	 */
	private void validarFormulario() throws Exception {
		String erro = "";
		if (txtLogin.getValue().isEmpty()) {
			erro += "Informe seu Login<BR>";
		}
		if (txtSenha.getValue().isEmpty()) {
			erro += "Informe sua Senha<BR>";
		}
		if (!erro.isEmpty()) {
			throw new Exception(erro);
		}
	}

	/**
	 * An empty string hides the div. Any other text is wrapped in centered markup and written as
	 * innerHTML, which is why messages use <BR> for line breaks.
	 */
	private void setError(String erro) {
		if (erro.isEmpty()) {
			divErro.setVisible(false);
		} else {
			divErro.getElement().setProperty("innerHTML", "<span><center>" + erro + "</center></span>");
			divErro.setVisible(true);
		}
	}

	/**
	 * The card that holds the form is capped at 350px wide and shaded with a Lumo theme color.
	 */
	private VerticalLayout getContainer() {
		VerticalLayout lay = new VerticalLayout();
		lay.getStyle().set("background-color", "var(--lumo-shade-90pct)");
		lay.setMaxWidth("350px");
		lay.setAlignItems(Alignment.CENTER);
		lay.setJustifyContentMode(JustifyContentMode.CENTER);
		return lay;
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		EstruturaUsuario eu = this.getEu();
		if (eu != null && eu.isAtivo()) {
			event.forwardTo("");
		}
		UI.getCurrent().getPage().retrieveExtendedClientDetails(details -> {
			this.setWidthScreen(details.getBodyClientWidth());
		});
		QueryParameters param = event.getLocation().getQueryParameters();
		if (param.getParameters().containsKey("error")) {
			this.setError("Erro ao logar");
		}
	}

	/**
	 * Any mode outside the four known names is rejected, including a null selection. For
	 * Autenticador, doisFatoresService checks the code, and a non-empty result is shown as a
	 * notification. SMS and Whatsapp codes are checked as the TELEFONE confirmation type, and
	 * e-mail codes as the EMAIL type.
	 */
	private void validar2fa() throws Exception {
		if (!"Autenticador".equals(rb.getValue()) && !"Whatsapp".equals(rb.getValue()) && !"SMS".equals(rb.getValue())
				&& !"E-mail".equals(rb.getValue())) {
			throw new Exception("Selecione um tipo de 2fa");
		}
		if ("Autenticador".equals(rb.getValue())) {
			String msg = doisFatoresService.authByLogin(txtCodigo.getValue(), txtLogin.getValue());
			if (!msg.isEmpty()) {
				UIUtils.showNotification(msg);
			}
		} else if ("Whatsapp".equals(rb.getValue()) || "SMS".equals(rb.getValue())) {
			usuarioConfirmacaoService.isValidLogin(txtLogin.getValue(), txtCodigo.getValue(), UsuarioConfirmacaoTipoEnum.TELEFONE);
		} else if ("E-mail".equals(rb.getValue())) {
			usuarioConfirmacaoService.isValidLogin(txtLogin.getValue(), txtCodigo.getValue(), UsuarioConfirmacaoTipoEnum.EMAIL);
		}
	}

}
