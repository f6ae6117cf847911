package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

/**
 * Request scoped behind a class-based proxy, the same way as the transfer dialog.
 */
@Component
@Scope(value = WebApplicationContext.SCOPE_REQUEST, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class WhatsAppViewDialog extends Dialog implements SecurityContext {
	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppConversaView whatsAppView;

	/**
	 * Embeds the injected conversation view at full width, capped at 800px. The view's own exit
	 * button is wired to close this dialog.
	 */
	public void create(WhatsAppAtendimento wa) {
		add(whatsAppView);
		setWidthFull();
		setMaxWidth("800px");
		setHeightFull();
		whatsAppView.create(wa);
		whatsAppView.getBtnExit().addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
			close();
		});
		open();
	}

}
