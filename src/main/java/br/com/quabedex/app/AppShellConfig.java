/*
 * Declares the application-wide shell settings Vaadin reads once for the whole app: the light
 * variant of the named theme, installable web-app name, icon and colors, and automatic server push
 * using WebSocket with XHR for client-to-server messages.
 */
package br.com.quabedex.app;

import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.Push;
import com.vaadin.flow.server.PWA;
import com.vaadin.flow.shared.communication.PushMode;
import com.vaadin.flow.shared.ui.Transport;
import com.vaadin.flow.theme.Theme;

/**
 * Application shell: theme, PWA settings and server push configuration.
 */
@Theme(value = "neosales", variant = "light")
@PWA(name = "NEO SALES", shortName = "NEO", iconPath = "icons/icon.png", backgroundColor = "#233348", themeColor = "#233348")
@Push(value = PushMode.AUTOMATIC, transport = Transport.WEBSOCKET_XHR)
public class AppShellConfig implements AppShellConfigurator{
	private static final long serialVersionUID = 1L;

}
