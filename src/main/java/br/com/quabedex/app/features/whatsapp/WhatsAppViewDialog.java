package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype, the same way as the transfer dialog: each view that injects it owns one dialog.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppViewDialog extends Dialog implements SecurityContext {
	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppConversaView whatsAppView;

	private Registration exitRegistration;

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
		// The exit button lives as long as the view, so its listener is registered only once.
		if (exitRegistration == null) {
			exitRegistration = whatsAppView.getBtnExit().addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
				close();
			});
		}
		open();
	}

}
