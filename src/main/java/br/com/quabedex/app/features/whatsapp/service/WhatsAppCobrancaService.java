/*
 * Builds a confirmation dialog with one checkbox asking whether to check numbers for WhatsApp,
 * labelled with the per-number price read from configuration. A caller invokes create() to rebuild
 * and open the dialog, then reads the checkbox through getValue(); the confirm button only closes
 * the dialog.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.layout.UIUtils;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own dialog instance, so checkbox state is not
 * shared between callers.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppCobrancaService extends Dialog {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ConfigurationsService configurationsService;

	private Checkbox cbWhats;

	//@formatter:off

	public void create() {
		
		// Clears earlier content so calling create() again does not stack duplicate headers,
		// checkboxes and footers.
		this.removeAll();


		this.cbWhats = new Checkbox("Consultar Se Tem Whatsapp R$ "+this.configurationsService.get(ConfigurationEnum.VALOR_TEM_WHATS).getBigDecimal()+" por número");
		
		Button btClose = UIUtils.createSmallButton("Confirmar");
		//@formatter:off
		btClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
			event -> this.close()
		);
		this.add(
			UIUtils.createHeader("Consultar Whatsapp")
		);
		this.add(
			this.cbWhats
		);
		this.add(
			new FooterContainer(
				btClose
			)
		);
		//@formatter:on

		this.open();

	}
	
	/**
	 * Only valid after create(), which is where cbWhats is assigned.
	 */
	public boolean getValue() {
		return this.cbWhats.getValue();
	}

}
//@formatter:on
