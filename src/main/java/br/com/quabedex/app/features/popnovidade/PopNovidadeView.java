/*
 * Shows one PopNovidade in a dialog: its title with a red icon, its video in an embedded frame,
 * and two buttons. The constructor only stores the user, the item and the service; create builds
 * the content and opens the dialog, so nothing shows until it is called. "Fechar" just closes,
 * while "Não ver mais" first records through the service that this user has seen the item.
 */
package br.com.quabedex.app.features.popnovidade;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.popnovidade.model.PopNovidade;
import br.com.quabedex.app.features.popnovidade.service.PopNovidadeService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.io.Serializable;

public class PopNovidadeView extends Dialog
{

	private static final long serialVersionUID = 1L;

	private final PopNovidade pn;
	
	private final EstruturaUsuario eu;
	
	private final PopNovidadeService service;
	
	public PopNovidadeView(EstruturaUsuario eu, PopNovidade pn, PopNovidadeService service) 
	{
		super();
		this.eu = eu;
		this.pn = pn;
		this.service = service;
		// Clicking outside doesn't dismiss the dialog; the footer buttons close it.
		setCloseOnOutsideClick(false);
	}
	
	public void create()
	{
		
		VerticalContainer v = new VerticalContainer();		
		
		Icon icon = new Icon(VaadinIcon.BOMB);
        icon.setColor(Color.RED.getValue());

        Span label = new Span(pn.getTitulo());
        label.addClassName("h6");
        
        FlexBoxLayout cab = new FlexBoxLayout(FlexLayout.FlexDirection.ROW, icon, label);
        cab.setAlignItems(FlexComponent.Alignment.CENTER);
		v.add(cab);		
		
		// The frame loads the address from pn.getLinkVideo(); 426 by 240 pixels is about a 16:9
		// ratio (426 / 240 ≈ 1.78).
		IFrame iFrame = new IFrame(pn.getLinkVideo());
		iFrame.setHeight("240px");
		iFrame.setWidth("426px");
		// These permissions and the allowfullscreen attribute let the embedded player autoplay,
		// use picture-in-picture and go full screen.
		iFrame.setAllow("accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture");
		iFrame.getElement().setAttribute("allowfullscreen", true);
		iFrame.getElement().setAttribute("frameborder", "2");
		
		v.add(iFrame);
		
		Button btnClose = UIUtils.createSmallButton("Fechar");
		btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			close();
		});
		
		Button btnVisto = UIUtils.createSmallButton("Não ver mais");
		btnVisto.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
			// The seen mark is saved before the dialog closes, for this user and this item only.
			service.saveVisto(pn, eu);
			close();
		});
		
		// "Não ver mais" comes first in the footer, before "Fechar".
		v.add(new FooterContainer(btnVisto, btnClose));
		
		add(v);
		open();
		
	}
	
}
