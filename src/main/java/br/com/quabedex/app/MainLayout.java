/*
 * Builds the application frame: a menu drawer as the primary section, a navbar with the current
 * page title and a user profile footer, and live messages pushed to this browser tab. The
 * constructor loads the structure complements once and then builds the drawer and the header.
 * Attaching opens the drawer, subscribes to two broadcasters and starts a WhatsApp QR code check;
 * detaching removes both subscriptions. Broadcast callbacks arrive from other threads, so they
 * filter by the current user and touch the UI only through ui.access. After each navigation the
 * title is refreshed from the routed view's PageTitle annotation.
 */
package br.com.quabedex.app;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.broadcast.service.BroadcastNotification;
import br.com.quabedex.app.features.broadcast.service.BroadcastWhatsQrcode;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.menu.Menu;
import br.com.quabedex.app.features.sessions.service.SessionsService;
import br.com.quabedex.app.features.suportnumber.SuportNumberService;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.waha.WahaQrcodeView;
import br.com.quabedex.app.features.waha.service.WahaService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.applayout.AppLayout;
import com.vaadin.flow.component.applayout.DrawerToggle;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Footer;
import com.vaadin.flow.component.html.H2;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;

/**
 * The main layout contains the header with the title and top bar, and the menu
 * drawer.
 * <p>
 * The navigation menu is built by the {@link Menu} component.
 */
@JsModule.Container({@JsModule("@vaadin/vaadin-lumo-styles/badge"), @JsModule("@vaadin/vaadin-lumo-styles/presets/compact.js")})
public class MainLayout extends AppLayout implements SecurityContext {
    private static final long serialVersionUID = 1L;
    private H2 viewTitle;
    private final SessionsService sessionsService;
    private final CobrancaAssinaturaService cas;
    private final WahaService wahaService;
    private final SuportNumberService suportNumber;
    // Complements of the user's structure, read once in the constructor and used by both the menu
    // and the footer's support link.
    private final EstruturaComplemento compl;
    // Subscription handles kept so onDetach can unregister them; both stay null until the first
    // attach.
    private Registration broadcasterRegNotification;
    private Registration broadcasterRegQrcode;

    public MainLayout(SessionsService sessionsService, 
	    		WahaService wahaService, 
	    		CobrancaAssinaturaService cas,
	    		EstruturaComplementoService ecs,
	    		SuportNumberService suportNumber) {
	this.wahaService = wahaService;
	this.sessionsService = sessionsService;
	this.cas=cas;
	this.suportNumber=suportNumber;
	// Loaded before addDrawerContent and addHeaderContent, because the menu and createFooter both
	// read compl.
	this.compl=ecs.getComplementos(getEstrutura());
	// With the drawer as primary section, the drawer spans the full height and the navbar sits
	// beside it.
	setPrimarySection(Section.DRAWER);
	addDrawerContent();
	addHeaderContent();
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
	super.onAttach(attachEvent);
	setDrawerOpened(true);
	getElement().setProperty("overlay", false);
	var ui = attachEvent.getUI();
	// eu is captured once here, so both callbacks compare incoming data against the user present
	// at attach time.
	var eu = getEu();

	// Drops notifications meant for other users, for users who turned off in-view notifications,
	// or for a detached UI; otherwise it shows the subject and text for 15000 ms, which is 15
	// seconds, at the bottom end.
	broadcasterRegNotification = BroadcastNotification.register(notification -> {
	    if (eu != null && eu.getUsuario().getNotificacaoNaView()
		    && eu.getId().equals(notification.getEstruturaUsuario().getId())
		    && ui.isAttached()) {
		// The intersection cast makes the lambda Serializable, so it can be stored with a
		// serializable session.
		ui.access((Command & Serializable) () -> UIUtils.showNotification(
			notification.getAssunto() + "<BR>" + notification.getNotificacao(),
			NotificationVariant.LUMO_PRIMARY, 15000, Notification.Position.BOTTOM_END));
	    }
	});

	// Reacts only to a QR code for the WhatsApp account linked to this user, building the QR code
	// view inside ui.access.
	broadcasterRegQrcode = BroadcastWhatsQrcode.register(whatsappConta -> {
	    if (eu != null && eu.getUsuario().getWhatsappConta() != null
		    && eu.getUsuario().getWhatsappConta().getId().equals(whatsappConta.getId())
		    && ui.isAttached()) {
		ui.access((Command & Serializable) () -> new WahaQrcodeView(eu.getUsuario(), whatsappConta, wahaService));
	    }
	});
	// Runs after both listeners are registered, so a QR code broadcast caused by this check is not
	// missed by this UI.
	checkWhatsQrcode();
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
	// Null checks cover a detach with no prior registration; removing the listeners stops
	// broadcasts from reaching a UI that is gone.
	if (broadcasterRegNotification != null) {
	    broadcasterRegNotification.remove();
	}
	if (broadcasterRegQrcode != null) {
	    broadcasterRegQrcode.remove();
	}
    }

    // viewTitle starts empty here and gets its text in afterNavigation.
    private void addHeaderContent() {
	DrawerToggle toggle = new DrawerToggle();
	toggle.getElement().setAttribute("aria-label", "Menu toggle");
	viewTitle = new H2();
	viewTitle.addClassNames("text-s", "m-0", "p-0");
        var fc = new FooterContainer(viewTitle, createFooter());
        // Passing true marks the navbar as touch-optimized, which Vaadin moves to the bottom of
        // the screen on small touch devices.
        addToNavbar(true, toggle,fc);
    }

    private void addDrawerContent() {
	// The Scroller lets a menu taller than the drawer scroll.
	Scroller scroller = new Scroller(new Menu().create(getEu(),this.cas,compl));
	addToDrawer(scroller);

    }

    private Footer createFooter() {
	var layout = new Footer();
	var eu = getEu();
	// Only an active user gets the profile menu; otherwise the session is ended and an empty
	// footer is returned.
	if (eu != null && eu.isAtivo()) {
	    Usuario user = eu.getUsuario();
            Div divSuporte = new Div();
            // The link opens, in a new tab, a WhatsApp chat with the support number for the owner
            // of the user's subscription.
            divSuporte.getElement().setProperty("innerHTML", 
                    "<span><a href=\"https://wa.me/"+suportNumber.getForWhats(compl.getCobrancaAssinatura().getProprietario())+"\" " +
                    "data-toggle=\"tooltip\" " +
                    "target=\"_blank\" " +
                    "title=\"Suporte\">" +
                    "<img src=\"images/whats30.png\"></a></span>");
	    Div div = new Div();
	    div.add(divSuporte);
	    div.add(user.getLogin());
	    div.add(new Icon("lumo", "dropdown"));
	    div.getElement().getStyle().set("display", "flex");
	    div.getElement().getStyle().set("align-items", "center");
	    div.getElement().getStyle().set("gap", "var(--lumo-space-s)");
	    MenuBar menuBarProfile = new MenuBar();
	    menuBarProfile.setThemeName("tertiary-inline contrast");

	    // The item has empty text; the div with the support icon, login and dropdown icon is its
	    // visible label, and the four entries below form its submenu.
	    MenuItem userName = menuBarProfile.addItem("");
	    userName.add(div);
	    userName.getSubMenu().addItem("Notificações", (ComponentEventListener & Serializable) event -> {
		UI.getCurrent().navigate("notificacoes");
	    });
	    userName.getSubMenu().addItem("Configurações", (ComponentEventListener & Serializable) event -> {
		UI.getCurrent().navigate("configuracoes");
	    });
	    userName.getSubMenu().addItem("Tarefas", (ComponentEventListener & Serializable) event -> {
		UI.getCurrent().navigate("tasks");
	    });
	    userName.getSubMenu().addItem("Encerrar Sessão", (ComponentEventListener & Serializable) event -> {
		// The session record is ended by HTTP session id before the try block, so it happens even
		// if logout or closing the session throws.
		sessionsService.encerrarSessao(UI.getCurrent().getSession().getSession().getId());
		try {
		    VaadinServletRequest.getCurrent().logout();
		    UI.getCurrent().getSession().close();
		} catch (Exception ex) {
		}
	    });
	    layout.add(menuBarProfile);

	} else {
	    // DESCONECTA
	    sessionsService.encerrarSessao(eu);
	}
	return layout;
    }

    // Only accounts served by the NEO provider ask wahaService for a QR code, with
    // wahaQrcodeListener as the callback.
    private void checkWhatsQrcode() {
	if (getUsuario().getWhatsappConta() != null
		&& getUsuario().getWhatsappConta().getFornecedor().equals(WhatsAppFornecedorEnum.NEO)) {
	    wahaService.dispatchQrcode(getUsuario().getWhatsappConta(), this::wahaQrcodeListener);
	}
    }

    public void wahaQrcodeListener(Boolean show) {
	// The callback may arrive from another thread, so the view is built inside access; getUI() is
	// empty when the layout is detached, and get() then throws.
	getUI().get().access((Command & Serializable) () -> {
	    new WahaQrcodeView(getUsuario(), getUsuario().getWhatsappConta(), wahaService);
	});
    }

    @Override
    protected void afterNavigation() {
	super.afterNavigation();
	// Runs after every navigation, so the header always shows the title of the view now shown.
	viewTitle.setText(getCurrentPageTitle());
    }

    private String getCurrentPageTitle() {
	// Reads only the static PageTitle annotation of the routed view's class; a view without one
	// yields an empty title, while Home, for example, yields "Seja bem vindo".
	PageTitle title = getContent().getClass().getAnnotation(PageTitle.class);
	return title == null ? "" : title.value();
    }

}
