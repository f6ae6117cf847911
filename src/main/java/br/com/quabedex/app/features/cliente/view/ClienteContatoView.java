/*
 * Shows a client's contacts in a modal dialog, checks them through TelefoneService.temWhats and
 * lets a permitted user save the edited set back through ClienteService. Each call to show
 * rebuilds the dialog and a fresh ClienteContatoComp, opens it with a progress dialog and starts
 * the check. The check's callback, possibly on another thread, goes through the captured UI's
 * access to close the progress, store the returned contacts on the client and add the built
 * component. The client, order id and current component are fields shared between show and that
 * callback.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.portabilidade.service.PortabilidadeConsultaService;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.DialogProgressBar;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype: each view that injects it owns one instance, for the lifetime of that view.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ClienteContatoView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;
	private ClienteContatoComp clienteContatoComp;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private TelefoneService telefoneService;
	@Autowired
	private PortabilidadeConsultaService portabilidadeConsultaService;
	private final VerticalLayout containerContatos = new VerticalLayout();
	private Cliente cliente;
	private Long pedidoId;
	private final DialogProgressBar progress = new DialogProgressBar();
	private VerticalContainer mainLayout;
	/**
	 * Set by povoaContatos and used by the callback to take the session lock; it stays null until
	 * the first show.
	 */
	private com.vaadin.flow.component.UI ui;

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	public void show(Cliente cliente, final Long pedidoId) {
		UIUtils.removePadding(this);
		setCloseOnOutsideClick(false);
		containerContatos.setId("containerContatos");
		containerContatos.setWidth("100%");
		containerContatos.setHeight("100%");
		this.cliente = cliente;
		this.pedidoId = pedidoId;
		// A new component per call is what lets a late callback tell its own call from a newer
		// one.
		this.clienteContatoComp = new ClienteContatoComp(telefoneService, portabilidadeConsultaService);
		removeAll();
		containerContatos.removeAll();
		mainLayout = new VerticalContainer();
		this.add(mainLayout);
		Button bClose = UIUtils.createSmallButton("Fechar");
		bClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> close());
		Button btnGoBottom = UIUtils.createSmallButton(VaadinIcon.ARROW_CIRCLE_DOWN.create(),
				"Ir ao final da conversa");
		btnGoBottom.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> goBootom());
		Button btnGoUp = UIUtils.createSmallButton(VaadinIcon.ARROW_CIRCLE_UP, "Ir para o TOPO");
		btnGoUp.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> goUp());
		Button btnSalvar = UIUtils.createSmallButton("Salvar", VaadinIcon.INBOX);
		// Saving needs both the CLIENTE_SAVE permission and ClienteService's consent for this
		// client and the current user.
		btnSalvar.setEnabled(hasPermission("CLIENTE_SAVE") && clienteService.possoAlterar(cliente, getEu()));
		btnSalvar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			// Copies the component's current contacts into a new set before saving, so the client
			// does not hold the collection getValue returned.
			cliente.setClienteContato(new HashSet<>(clienteContatoComp.getValue()));
			clienteService.salvar(cliente, getEu());
			close();
		});
		mainLayout.setMargin(false);
		mainLayout.setHeight("95%");
		mainLayout.add(containerContatos);
		mainLayout.add(new FooterContainer(bClose, btnGoUp, btnGoBottom, btnSalvar));
		open();
		// Runs after open, so the dialog is on screen while the progress message waits for the
		// check.
		povoaContatos();
	}

	private void povoaContatos() {
		// The dialog joins the UI only when the response is written; the check may answer sooner.
		ui = com.vaadin.flow.component.UI.getCurrent();
		progress.show(
				"Conectando com a meta para verificar se os numeros tem whats...<BR>Este processo pode demorar um pouco dependendo do volume de números, por favor aguarde.");
		// Held in a final local so the callback compares the component of this call, not whatever
		// the field holds when it fires.
		final ClienteContatoComp comp = clienteContatoComp;
		telefoneService.temWhats(cliente.getClienteContato(), contatos -> listenerContatos(contatos, comp));
	}

	/**
	 * Passes the current component, so results delivered here always count as current and are
	 * never dropped as stale.
	 */
	public void listenerContatos(Set<ClienteContato> contatos) {
		listenerContatos(contatos, clienteContatoComp);
	}

	private void listenerContatos(Set<ClienteContato> contatos, ClienteContatoComp comp) {
		// Without the UI that opened the dialog, the result is dropped and nothing is built.
		if (ui == null) {
			return;
		}
		ui.access((Command & Serializable) () -> {
			// A result that belongs to an earlier call of show is dropped.
			if (comp != clienteContatoComp) {
				return;
			}
			// Only the latest call closes the progress and builds the contacts: show twice, and
			// the first call's late result returns early, leaving the shared progress open for the
			// second.
			progress.close();
			cliente.setClienteContato(contatos);
			containerContatos.add(clienteContatoComp.create(getEu(), cliente, pedidoId));
		});
	}

	private void goBootom() {
		// Scrolling to the full scroll height lands on the bottom of the main layout; $0 is the
		// element passed as argument.
		mainLayout.getElement().executeJs("$0.scrollTo(0,$0.scrollHeight);", mainLayout.getElement());
	}

	private void goUp() {
		mainLayout.getElement().executeJs("$0.scrollTo(0,0);", mainLayout.getElement());
	}
}
