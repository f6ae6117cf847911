/*
 * Builds and opens a dialog for creating or editing a WhatsApp account, filling its fields from
 * the given account entity and showing only the fields that fit the chosen provider. Create the
 * dialog through create(conta). On save, the click handler checks the required fields and looks up
 * the number with haveService. It then copies the field values into the entity, persists it, and
 * for the NEO provider registers a session through wahaService. If any of these steps throws, an
 * account first saved by that click is deleted again, and the dialog closes with the error
 * message.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.waha.service.WahaService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.TextField;

import java.time.LocalTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype: each view that injects it owns one dialog, rebuilt with fresh fields on every create.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppContaFormView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppContaService whatsappContaService;
	
	@Autowired
	private WhatsAppHaveService haveService;
	
	@Autowired
	private WahaService wahaService;

	/**
	 * The account being edited, shared by create and both click listeners; the save handler
	 * replaces it with the instance returned by save, so the id assigned on insert is visible to
	 * the failure handler.
	 */
	private WhatsAppConta conta;

	TextField numero;
	TextField token;
	/**
	 * The checkboxes are made once per bean instance and reused on each create; create resets
	 * their values from the account, and removeAll detaches them first.
	 */
	Checkbox cbAtivo = new Checkbox("Ativo");
	Checkbox cbOficial = new Checkbox("API Oficial");
	Checkbox cbMarketing = new Checkbox("Marketing");
	Checkbox cbAtendimento = new Checkbox("Atendimento");
	Checkbox cbNotificacao = new Checkbox("Notificacao");
	ComboBox<WhatsAppFornecedorEnum> cbFornecedor;
	TextField templateName;
	TextField webhook;

	/**
	 * Passing null starts a new account; passing a loaded entity edits it in place.
	 */
	public void create(WhatsAppConta conta) {
		this.conta = conta;
		this.create();
	}

	@Transactional
	private void create() {
		// Clears the components from any earlier create call so repeated calls do not stack a
		// second form inside the dialog.
		removeAll();
		numero = new TextField("Numero");
		token = new TextField("Token");
		cbFornecedor = new ComboBox<>("Fornecedor");
		templateName = new TextField("TemplateName");
		webhook = new TextField("URL Webhook");
		if (conta == null) {
			conta = new WhatsAppConta();
		}
		
		if (conta.getEstrutura() == null) {
			// A new account takes its estrutura from the current security context.
			conta.setEstrutura(this.getEstrutura());
		}

		if (conta.getNumero() != null) {
			numero.setValue(conta.getNumero());
		}
		// A stored token always wins; only a NEO account without one gets a generated UUID, locked
		// so it cannot be typed over.
		if (conta.getMooseId() != null && !conta.getMooseId().isEmpty()) {
			token.setValue(conta.getMooseId());
		} else if (conta.getFornecedor() != null  && conta.getFornecedor().equals(WhatsAppFornecedorEnum.NEO)) {
			token.setValue(HashUtil.getUUI());
			token.setEnabled(false);
		}
		cbAtivo.setValue(conta.isAtivo());
		if (conta.getApiOficial() != null) {
			cbOficial.setValue(conta.getApiOficial());
		}else {
			cbOficial.setValue(false);
		}
		
		cbMarketing.setValue(conta.isMarketing());
		cbAtendimento.setValue(conta.isAtendimento());
		cbNotificacao.setValue(conta.isNotificacao());
		
		// Show only the fields relevant to the selected provider
		cbFornecedor.addValueChangeListener(e->{
			webhook.setVisible(false);
			token.setEnabled(true);
			templateName.setVisible(false);
			
			if (WhatsAppFornecedorEnum.NEO.equals(e.getValue())) {
				webhook.setVisible(true);
				token.setEnabled(false);
				// Saved accounts keep their token when NEO is picked; only an unsaved one gets a
				// new UUID, which also replaces any UUID set earlier in create.
				if (conta.getId() == null) {
					token.setValue(HashUtil.getUUI());
				}
			}else if (WhatsAppFornecedorEnum.MOORSE.equals(e.getValue())) {
				templateName.setVisible(true);
			}
		});
		cbFornecedor.setItemLabelGenerator(WhatsAppFornecedorEnum::name);
		cbFornecedor.setItems(WhatsAppFornecedorEnum.values());
		// The listener is registered before this setValue, so loading a provider fires it and sets
		// the visibility; with no provider it does not fire, and webhook and templateName stay
		// visible until one is picked.
		if (conta.getFornecedor() != null) {
			cbFornecedor.setValue(conta.getFornecedor());
		}

		if (conta.getTemplateName() != null) {
			templateName.setValue(conta.getTemplateName());
		}

		TextField horaInicial1 = new TextField("Hora Inicial 1");
		if (conta.getHoraInicial1() != null) {
			// LocalTime.toString gives the form that parse accepts back on save, such as 08:30.
			horaInicial1.setValue(conta.getHoraInicial1().toString());
		}
		TextField horaFinal1 = new TextField("Hora Final 1");
		if (conta.getHoraFinal1() != null) {
			horaFinal1.setValue(conta.getHoraFinal1().toString());
		}
		TextField horaInicial2 = new TextField("Hora Inicial 2");
		if (conta.getHoraInicial2() != null) {
			horaInicial2.setValue(conta.getHoraInicial2().toString());
		}
		TextField horaFinal2 = new TextField("Hora Final 2");
		if (conta.getHoraFinal2() != null) {
			horaFinal2.setValue(conta.getHoraFinal2().toString());
		}
		TextField horaInicialSabado = new TextField("Hora Inicial Sabado");
		if (conta.getHoraInicialSabado() != null) {
			horaInicialSabado.setValue(conta.getHoraInicialSabado().toString());
		}
		TextField horaFinalSabado = new TextField("Hora Final Sabado");
		if (conta.getHoraFinalSabado() != null) {
			horaFinalSabado.setValue(conta.getHoraFinalSabado().toString());
		}
				
		webhook.setWidth("100%");
		if (conta.getUrlWebhook() != null) {
			webhook.setValue(conta.getUrlWebhook());
		}

		Button btnCancel = UIUtils.createSmallButton("Fechar");
		btnCancel.addClickListener(e -> close());
		Button btnSalvar = UIUtils.createSmallButton("Salvar");

		
		this.add(numero, token);
		this.add(new HorizontalContainer(cbAtivo, cbOficial, cbMarketing, cbAtendimento, cbNotificacao));
		this.add(cbFornecedor, templateName);
		this.add(new HorizontalContainer(horaInicial1, horaFinal1));
		this.add(new HorizontalContainer(horaInicial2, horaFinal2));
		this.add(new HorizontalContainer(horaInicialSabado, horaFinalSabado));
		this.add(webhook);
		this.add(new FooterContainer(btnCancel, btnSalvar));

		btnSalvar.addClickListener(e -> {
			
			if (numero.getValue() == null || numero.getValue().isEmpty()) {
				UIUtils.showNotification("Numero é obrigatorio");
				return;
			}
			
			if (cbFornecedor.getValue() == null) {
				UIUtils.showNotification("Fornecedor é obrigatório");
				return;
			}
			
			// Only the first start time and the second end time are required; the other four may
			// be blank and are then saved as null.
			if ((horaInicial1.getValue() == null || horaInicial1.getValue().isEmpty())
					|| (horaFinal2.getValue() == null || horaFinal2.isEmpty())) {
				UIUtils.showNotification("Hora inicial1 e Hora Final2 são obrigatórios");
				return;
			}
			
			if (token.getValue() == null || token.isEmpty()) {
				UIUtils.showNotification("Token é obrigatório");
				return;
			}
			
			// An empty TextField returns an empty string, so these provider checks compare against
			// "" rather than null.
			if (cbFornecedor.getValue().equals(WhatsAppFornecedorEnum.MOORSE) && templateName.getValue().isEmpty()) {
				UIUtils.showNotification("TemplateName é obrigatório");
				return;
			}
			
			if (cbFornecedor.getValue().equals(WhatsAppFornecedorEnum.NEO) && webhook.getValue().isEmpty()) {
				UIUtils.showNotification("URL webhook é obrigatório");
				return;
			}
			
			// Only an account first saved by this click may be deleted when a later step fails.
			boolean nova = conta.getId() == null;
			try {
				
				// Confirms the typed number has WhatsApp; a null result or a false flag aborts
				// through the catch below.
				WhatsAppHave have = haveService.getHave(numero.getValue());
				if (have == null || !have.getHave()) {
					throw new Exception("Este número não tem whatsapp");
				}
				
				conta.setMooseId(token.getValue());
				conta.setApiOficial(cbOficial.getValue());
				conta.setAtendimento(cbAtendimento.getValue());
				conta.setAtivo(cbAtivo.getValue());
				conta.setFornecedor(cbFornecedor.getValue());
				// LocalTime.parse needs ISO form: "08:30" parses, but "8:30" or "8h" throws
				// DateTimeParseException, which the catch turns into a closed dialog and a
				// notification.
				conta.setHoraInicial1(LocalTime.parse(horaInicial1.getValue()));
				if (horaFinal1.getValue() != null && !horaFinal1.isEmpty()) {
					conta.setHoraFinal1(LocalTime.parse(horaFinal1.getValue()));
				} else {
					conta.setHoraFinal1(null);
				}
				if (horaInicial2.getValue() != null && !horaInicial2.isEmpty()) {
					conta.setHoraInicial2(LocalTime.parse(horaInicial2.getValue()));
				} else {
					conta.setHoraInicial2(null);
				}
				conta.setHoraFinal2(LocalTime.parse(horaFinal2.getValue()));
				if (horaInicialSabado.getValue() != null && !horaInicialSabado.isEmpty()) {
					conta.setHoraInicialSabado(LocalTime.parse(horaInicialSabado.getValue()));
				} else {
					conta.setHoraInicialSabado(null);
				}
				if (horaFinalSabado.getValue() != null && !horaFinalSabado.isEmpty()) {
					conta.setHoraFinalSabado(LocalTime.parse(horaFinalSabado.getValue()));
				} else {
					conta.setHoraFinalSabado(null);
				}
				conta.setMarketing(cbMarketing.getValue());
				conta.setNotificacao(cbNotificacao.getValue());
				// The stored number is the one returned by the lookup, not the text typed into the
				// field.
				conta.setNumero(have.getNumeroWhats());

				// Template name and webhook are saved even for providers that hide them, as empty
				// strings when left blank.
				conta.setTemplateName(templateName.getValue());
				conta.setUrlWebhook(webhook.getValue());

				
				conta = whatsappContaService.save(conta);
				
				if (conta.getFornecedor().equals(WhatsAppFornecedorEnum.NEO)){
					// Runs after save, so if session setup throws, the new account already has an
					// id and the catch deletes it.
					wahaService.saveSession(conta, this.getEu(), webhook.getValue());
				}
				
				
			}catch (Exception ex) {
				// An account saved earlier in this click is deleted, such as when the NEO session
				// setup fails; an account loaded for editing is kept.
				if (nova && conta.getId() != null) {
					whatsappContaService.delete(conta);
				}
				// The dialog also closes on failure, so the user must reopen it to retry, with the
				// entered values lost.
				this.close();
				UIUtils.showNotification(ex.getMessage());
				return;
			}
			
			// Reached only when every step succeeded.
			this.close();
		});

		// Opening comes last, after all components and listeners are in place.
		this.open();
	}

	
}
