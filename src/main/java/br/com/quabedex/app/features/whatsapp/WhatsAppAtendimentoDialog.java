/*
 * Shows the atendimentos of one WhatsApp contact for a given CNPJ in a grid, with status, start,
 * end and the attending user. Each show call rebuilds the whole content from the service result.
 * Clicking a row hands that atendimento to the injected conversations dialog.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance of this dialog.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppAtendimentoDialog extends Dialog {

	private static final long serialVersionUID = 1L;
	
	@Autowired
	private WhatsAppAtendimentoService service;
	
	@Autowired
	private WhatsAppConversasDialog conversasDialog;
	
	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}
	
	/**
	 * removeAll comes first so repeated calls replace the previous grid instead of stacking a
	 * second one. The list is fetched once per call, so it is not refreshed while the dialog is
	 * open.
	 */
	public void show(WhatsApp w, String cnpj) {
	    removeAll();
	    setWidth("800px");
        
		VerticalContainer main = new VerticalContainer();
		main.setWidthFull();main.setHeightFull();
		
		main.add(UIUtils.createHeader("CONVERSAS"));
		List<WhatsAppAtendimento> lista = service.getByWhatsapp(w, cnpj);
		
		Grid<WhatsAppAtendimento> grid = new Grid<>(WhatsAppAtendimento.class);
		grid.setItems(lista);
		// Removes the columns generated from the bean properties, so only the four columns added
		// below appear.
		grid.setColumns();
		
		// Status is derived from isFechado: true shows "Fechado", false shows "Aberto". An end
		// time that is still null shows as blank.
		grid.addColumn(new TextRenderer<>((ItemLabelGenerator<WhatsAppAtendimento> & Serializable)  p -> p.isFechado() ? "Fechado":"Aberto")).setHeader("Status").setFlexGrow(0).setWidth("100px");
		grid.addColumn(new TextRenderer<>((ItemLabelGenerator<WhatsAppAtendimento> & Serializable)  p -> UIUtils.formatDateTime(p.getDataHoraInicio()))).setHeader("Inicio").setFlexGrow(0).setWidth("180px").setResizable(true);
		grid.addColumn(new TextRenderer<>((ItemLabelGenerator<WhatsAppAtendimento> & Serializable)  p -> p.getDataHoraFim() == null ? "": UIUtils.formatDateTime(p.getDataHoraFim()))).setHeader("Fim").setFlexGrow(0).setWidth("180px").setResizable(true);
		
		grid.addColumn(new ComponentRenderer<>((SerializableFunction<WhatsAppAtendimento, Span> & Serializable) eg -> {
			return UIUtils.createBreakWrapSpan(eg.getAtendente().getUsuario().getNome());
		})).setHeader("Usuário").setWidth("250px").setResizable(true);
		
		Button bClose = UIUtils.createSmallButton("Fechar");
		bClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			close();
		});
		
		// A row click opens the conversations dialog for that atendimento and leaves this list
		// open behind it.
		grid.addItemClickListener((ComponentEventListener<ItemClickEvent<WhatsAppAtendimento>> & Serializable) e ->{
			conversasDialog.show(e.getItem());
		});
		
		main.add(
				grid,
				new FooterContainer(bClose)
				);
		
		add(main);
		open();
	}
}
