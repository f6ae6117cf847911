/*
 * Vaadin route "access-denied", shown inside MainLayout, where users land when they lack
 * permission. @PermitAll lets any authenticated user reach it. On attach the view fills its
 * content only when autenticado() holds, and otherwise just shows a notification.
 */
package br.com.quabedex.app.security;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.ViewFrame;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

@Route(value = "access-denied", layout = MainLayout.class)
@PageTitle("Acesso Negado")
@PermitAll
public class AccessDeniedView extends ViewFrame implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Override
	protected void onAttach(final AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The explanatory text is built only for an authenticated session, and other sessions get
		// a notification instead.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	private Component createContent() {
		final VerticalContainer vc = new VerticalContainer();
		final String texto = "Você não tem permissão para acessar essa funcionalidade.<BR><BR>"
				+ "Você pode entrar em contato com nosso suporte";

		final Span span = new Span();
		// The text is set as innerHTML so the <BR> tags render as line breaks rather than literal
		// characters.
		span.getElement().setProperty("innerHTML", "<span>" + texto + "</span>");

		vc.add(span);
		return vc;
	}
}
