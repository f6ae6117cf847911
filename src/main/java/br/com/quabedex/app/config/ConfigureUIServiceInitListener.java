/*
 * Registers three Vaadin service listeners that tie each browser session to the SessionsService
 * and DoisFatoresService records. When a UI is created, a heartbeat listener is attached and a
 * heartbeat is recorded at once for the current HTTP session id. Session start fixes the locale
 * and the inactivity timeout. Session destroy ends the stored session and invalidates the HTTP
 * session. Both heartbeat paths go through heartBeat(String), so the same three service checks run
 * in the same order each time.
 */
package br.com.quabedex.app.config;

import br.com.quabedex.app.features.login.service.DoisFatoresService;
import br.com.quabedex.app.features.sessions.service.SessionsService;

import com.vaadin.flow.component.HeartbeatEvent;
import com.vaadin.flow.component.HeartbeatListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.SessionDestroyListener;
import com.vaadin.flow.server.SessionInitListener;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinRequest;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.VaadinServletRequest;
import com.vaadin.flow.server.VaadinSession;
import com.vaadin.flow.spring.annotation.SpringComponent;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

@SpringComponent
public class ConfigureUIServiceInitListener implements VaadinServiceInitListener {

    @Autowired
    private SessionsService sessionsService;

    @Autowired
    private DoisFatoresService doisFatoresService;

    private static final long serialVersionUID = 1L;

    @Override
    public void serviceInit(ServiceInitEvent event) {

        event.getSource().addUIInitListener((UIInitListener & Serializable) uiInitEvent -> {

            // The intersection cast makes the lambda Serializable, so the listener can be
            // serialized along with the UI and session.
            uiInitEvent.getUI().addHeartbeatListener((HeartbeatListener & Serializable) this::heartbeat);

            VaadinServletRequest request = VaadinServletRequest.getCurrent();
            // Records a heartbeat when the UI is created, before the client sends its first
            // heartbeat.
            heartBeat(request.getSession().getId());
        });

        event.getSource().addSessionInitListener((SessionInitListener & Serializable) eventSession -> {
            eventSession.getSession().setLocale(new Locale("pt", "BR"));
            // 1800 seconds, or 30 minutes, of inactivity before the servlet container expires the
            // underlying HTTP session.
            eventSession.getSession().getSession().setMaxInactiveInterval(1800);

            VaadinRequest request = eventSession.getRequest();
            VaadinSession session = eventSession.getSession();
            // The servlet API returns null from getCookies when the request carries none, so this
            // branch is skipped for cookie-less requests and "translate" is not set.
            if (request != null && request.getCookies() != null) {
                Cookie localeCookie = Arrays.stream(request.getCookies())
                        .filter(c -> c.getName().equals("pt-br"))
                        .findFirst()
                        .orElse(null);

                // Set whenever the request has cookies, whether or not the locale cookie was
                // found.
                session.setAttribute("translate", "no");

                if (localeCookie != null) {
                    // The cookie value is used as a language code only, and it replaces the pt-BR
                    // locale set above.
                    session.setLocale(new Locale(localeCookie.getValue()));
                }
            }
        });

        event.getSource().addSessionDestroyListener((SessionDestroyListener & Serializable) eventSession -> {
            try {
                // getCurrent() returns null when no request is being handled on this thread, and
                // in that case no cleanup runs. Any exception thrown during cleanup is discarded.
                VaadinServletRequest request = VaadinServletRequest.getCurrent();
                if (request != null) {
                    HttpSession session = request.getSession();
                    sessionsService.encerrarSessao(session.getId());
                    UI.getCurrent().close();
                    session.invalidate();
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * Takes the HTTP session id from the UI that sent the heartbeat and reuses the shared
     * heartbeat path.
     */
    private void heartbeat(HeartbeatEvent event) {
        String sessionId = event.getSource().getSession().getSession().getId();
        heartBeat(sessionId);
    }

    /**
     * Runs in a fixed order: the heartbeat time is updated, then the active-session check runs,
     * then the ten-minute two-factor check.
     */
    private void heartBeat(String sessionId) {
        sessionsService.updateHeartBeat(sessionId);
        sessionsService.checkAtivos(sessionId);
        doisFatoresService.check10Minutes(sessionId);
    }

}
