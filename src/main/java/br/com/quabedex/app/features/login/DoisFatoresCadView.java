/*
 * Vaadin page where a signed-in user turns on two-factor authentication. When attached with a
 * signed-in user, it builds an activate button, a help-manual link, a panel showing the user's
 * recovery contacts and a panel with authenticator install links. The contacts panel is filled by
 * setDados from a freshly loaded user, at build time and again whenever the confirmation dialog
 * closes. Activation reloads the user, gives non-master users a new secret and opens
 * DoisFatoresView with a QR code. The user is saved only if that dialog reports a verified code
 * when it closes.
 */
package br.com.quabedex.app.features.login;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.login.service.DoisFatoresService;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.views.UsuarioConfirmacaoView;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import jakarta.annotation.security.PermitAll;

import org.jsoup.nodes.Entities;
import org.springframework.beans.factory.annotation.Autowired;

@PermitAll
@Route(value = "dois-fatores", layout = MainLayout.class)
@PageTitle("Cadastro dois fatores")
public class DoisFatoresCadView extends ViewFrame implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private final UsuarioService us;
	private final DoisFatoresService dfs;
	private final UsuarioConfirmacaoView confirmacaoView;
	/**
	 * These components are created only in createContent, so they stay null until the view is
	 * attached by an authenticated user; setDados and setInstalacao write into them.
	 */
	private VerticalContainer vcDados;
	private VerticalContainer vcInstalacao;
	private Button btnAlteraDados;
	private Button btnAtivar;
	private Anchor anchorManual;
	private Div divDados;

	@Autowired
	public DoisFatoresCadView(UsuarioService us, DoisFatoresService dfs, UsuarioConfirmacaoView confirmacaoView) {
		this.confirmacaoView = confirmacaoView;
		this.us = us;
		this.dfs = dfs;
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Users who are not signed in get only a notification, and the view content is left unset.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Anchor getAnchor(String link, String name) {
		Anchor anchor = new Anchor(link);
		// A _blank target opens the store page in a new tab, so the user does not leave this page.
		anchor.setTarget("_blank");
		anchor.setText(name);
		anchor.setTitle("Acesse este link para baixar e instalar O Google Authenticator");
		return anchor;
	}

	private Component createContent() {
		// Both panels are fixed at 500px wide so they fit side by side in the HorizontalContainer
		// built below.
		vcDados = new VerticalContainer().setSpacingOn().setPaddingOn().setShadow(Shadow.S);
		vcInstalacao = new VerticalContainer().setSpacingOn().setPaddingOn().setShadow(Shadow.S);
		vcInstalacao.setWidth("500px");
		vcInstalacao.setMinHeight("150px");
		vcDados.setWidth("500px");
		vcDados.setMinHeight("150px");
		divDados = new Div();
		divDados.setWidthFull();
		btnAtivar = UIUtils.createSmallButton("ATIVAR AUTENTICAÇÃO DE 2 FATORES", VaadinIcon.SAFE_LOCK);
		btnAtivar.setWidth("300px");
		btnAtivar.addClickListener(e -> ativar());
		// isMobileDevice picks which of the two manual pages the link points to.
		String manualLink = isMobileDevice() ? "https://manual.sistema.example/2fa-mobile/"
				: "https://manual.sistema.example/2-fatores-2fa-pc/";
		anchorManual = new Anchor(manualLink, "Acessar o Manual para Obter ajuda");
		anchorManual.setTarget("_blank");
		btnAlteraDados = UIUtils.createSmallButton("Alterar dados");
		btnAlteraDados.addClickListener(b -> {
			confirmacaoView.create(getEu(), "light");
			// The one-element array lets the listener reach its own Registration, which exists
			// only after addOpenedChangeListener returns. Removing it on the first close stops
			// repeated clicks from piling up listeners that would each call setDados.
			Registration[] registro = new Registration[1];
			registro[0] = confirmacaoView.addOpenedChangeListener(cl -> {
				if (!cl.isOpened()) {
					registro[0].remove();
					setDados();
				}
			});
		});
		vcDados.add(divDados, btnAlteraDados);
		VerticalContainer v = new VerticalContainer().setSpacingOn();
		v.add(btnAtivar, anchorManual, new HorizontalContainer(vcDados, vcInstalacao));
		// These calls must come after the containers above are created, since both write into
		// them.
		setDados();
		setInstalacao();
		return v;
	}

	private void setInstalacao() {
		String text = "Instale o Google Authenticator e clique em ATIVAR AUTENTICAÇÃO DE 2 FATORES <BR>";
		String linkAndroid = "https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2&hl=pt_BR&gl=US";
		String linkIos = "https://apps.apple.com/br/app/google-authenticator/id388497605";
		Div divx = new Div();
		divx.getElement()
				.setProperty("innerHTML",
						"<span>Baixe e instale o aplicativo <B>GOOGLE AUTHENTICATOR</B> em seu <BR>smartphone(Android ou IOS). Procure por GOOGLE AUTHENTICATOR na Playstore ou AppleStore ou acesse o link abaixo.<BR></span>");
		Div div = new Div();
		div.setWidthFull();
		// Only fixed literals go into this innerHTML; the text contains markup, so it is set as
		// HTML.
		div.getElement().setProperty("innerHTML", "<span>" + text + "</span>");
		vcInstalacao.add(div, divx, getAnchor(linkAndroid, "Play Store(Android)"), getAnchor(linkIos, "Apple Store(IOS)"));
	}

	private void setDados() {
		// The user is reloaded through the service on each call, so edits saved in the
		// confirmation dialog appear here. Optional.get throws if the id is not found, and each
		// null contact field is shown as "Não definido".
		Usuario usuario = us.getById(getEu().getUsuario().getId()).get();
		// user data is escaped because it is rendered as HTML
		String text = "<B>Atenção! Confira seus dados para recuperação da conta:</b><BR>E-mail: <B>"
				+ (usuario.getEmail() == null ? "Não definido" : Entities.escape(usuario.getEmail())) + "</B><BR>E-mail Alternativo: <B>"
				+ (usuario.getEmailAlternativo() == null ? "Não definido" : Entities.escape(usuario.getEmailAlternativo()))
				+ "</B><BR>Celular: <B>"
				+ (usuario.getCelular() == null ? "Não definido" : Entities.escape(usuario.getCelular()))
				+ "</B><BR>Celular Alternativo: <B>"
				+ (usuario.getCelularAlternativo() == null ? "Não definido" : Entities.escape(usuario.getCelularAlternativo())) + "</B>";
		divDados.getElement().setProperty("innerHTML", "<span>" + text + "</span>");
	}

	private void ativar() {
		Usuario usuario = us.getById(getEu().getUsuario().getId()).get();
		// Each activation by a non-master user replaces the previous secret with a new UUID in
		// memory only. A master user must already have a secret, or activation stops with a
		// notification.
		if (!usuario.isMaster()) {
			usuario.setSecretCode(HashUtil.getUUI());
		} else if (usuario.getSecretCode() == null) {
			showNotification("Secret code não definido");
			return;
		}
		DoisFatoresView dfv = new DoisFatoresView(dfs);
		dfv.create(usuario.getSecretCode(), usuario, true, true);
		// A new dialog is built on every click. The user is saved only when the dialog closes with
		// a verified code; closing through its close button leaves isAutenticado false, so the new
		// secret is discarded.
		dfv.addOpenedChangeListener(open -> {
			if (!open.isOpened()) {
				boolean autenticado = ((DoisFatoresView) open.getSource()).isAutenticado();
				if (autenticado) {
					us.salvar(usuario, getEu());
					showNotification("Ativado com sucesso");
				}
			}
		});
	}

}
