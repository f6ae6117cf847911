/*
 * Serves as the start page, reachable both at "home" and at the empty route, inside the main
 * layout and open to any authenticated user. The tips service arrives by constructor injection. On
 * attach it is handed, together with the current user's context from getEu(), to the tips view
 * that fills the frame.
 */
package br.com.quabedex.app;

import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.dicasistema.DicaHomeView;
import br.com.quabedex.app.features.dicasistema.service.DicaSistemaService;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.html.IFrame;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.router.RouteAlias;

import jakarta.annotation.security.PermitAll;

@PageTitle("Seja bem vindo")
@Route(value = "home", layout = MainLayout.class)
@RouteAlias(value = "", layout = MainLayout.class)
@PermitAll
public class Home extends ViewFrame implements SecurityContext {
    private static final long serialVersionUID = 1L;

    private final DicaSistemaService dicaSistemaService;
    
    public Home(DicaSistemaService dicaSistemaService) {
        this.dicaSistemaService=dicaSistemaService;
    }
    
    @Override
    protected void onAttach(AttachEvent attachEvent) {
	super.onAttach(attachEvent);
	getEu();
	this.setWidthFull();
	this.setId("home");
	// The view is built on every attach rather than once in the constructor, so each attach
	// creates a fresh tips view with the current user's context.
	this.setViewContent(new DicaHomeView(dicaSistemaService,getEu()));
    }
    
    @SuppressWarnings("unused")
    private VerticalContainer getSurvey() {
	var container = new VerticalContainer();
	var iFrame = new IFrame("https://docs.google.com/forms/d/e/FORM_ID_PLACEHOLDER/viewform?usp=header");
	iFrame.setWidthFull();
	iFrame.setHeight("100vh");
	iFrame.setAllow("accelerometer; autoplay; encrypted-media; gyroscope; picture-in-picture");
	iFrame.getElement().setAttribute("allowfullscreen", true);
	iFrame.getElement().setAttribute("frameborder", "2");
	iFrame.getStyle().set("border", "none");
	container.add(iFrame);
        return container;
    }
}
