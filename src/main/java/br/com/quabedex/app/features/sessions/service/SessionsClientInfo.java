/*
 * Wraps one VaadinServletRequest. The constructor reads User-Agent once and stores "" when the
 * header is absent, so getClientOS and getClientBrowser can lowercase it without null checks; both
 * fall back to "Desconhecido". The IP is taken from the forwarding headers first.
 */
package br.com.quabedex.app.features.sessions.service;

import com.vaadin.flow.server.VaadinServletRequest;

/**
 * Browser, operating system and IP address of the client of a request, read from its headers.
 */
public class SessionsClientInfo {

	private final VaadinServletRequest request;

	private final String userAgent;

	public SessionsClientInfo(VaadinServletRequest request) {
		this.request = request;
		String ua = request.getHeader("User-Agent");
		this.userAgent = ua == null ? "" : ua;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * The first address of X-Forwarded-For when present (behind a proxy), else the remote address.
	 */
	public String getClientIpAddr() {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip != null && !ip.isBlank() && !"unknown".equalsIgnoreCase(ip)) {
			return ip.split(",")[0].trim();
		}
		// Reached only when X-Forwarded-For is missing, blank or "unknown".
		ip = request.getHeader("X-Real-IP");
		if (ip != null && !ip.isBlank() && !"unknown".equalsIgnoreCase(ip)) {
			return ip.trim();
		}
		return request.getRemoteAddr();
	}

	public String getClientOS() {
		String ua = userAgent.toLowerCase();
		// Android is tested before linux, because Android agents also contain "Linux".
		if (ua.contains("android")) {
			return "Android";
		}
		// Tested before mac os, because iPhone agents also contain "Mac OS X".
		if (ua.contains("iphone") || ua.contains("ipad") || ua.contains("ipod")) {
			return "iOS";
		}
		if (ua.contains("windows")) {
			return "Windows";
		}
		if (ua.contains("mac os") || ua.contains("macintosh")) {
			return "Mac";
		}
		// Tested before linux because ChromeOS agents also contain "X11" and "Linux".
		if (ua.contains("cros")) {
			return "ChromeOS";
		}
		if (ua.contains("linux") || ua.contains("x11")) {
			return "Linux";
		}
		return "Desconhecido";
	}

	public String getClientBrowser() {
		String ua = userAgent.toLowerCase();
		// The order matters: Edge, Opera and Samsung agents also contain "chrome/" and "safari/",
		// and Chrome agents contain "safari/", so the more specific tokens are tested first.
		if (ua.contains("edg/") || ua.contains("edge/")) {
			return "Edge";
		}
		if (ua.contains("opr/") || ua.contains("opera")) {
			return "Opera";
		}
		if (ua.contains("samsungbrowser")) {
			return "Samsung Internet";
		}
		if (ua.contains("firefox/") || ua.contains("fxios/")) {
			return "Firefox";
		}
		if (ua.contains("chrome/") || ua.contains("crios/")) {
			return "Chrome";
		}
		if (ua.contains("safari/")) {
			return "Safari";
		}
		if (ua.contains("msie") || ua.contains("trident/")) {
			return "Internet Explorer";
		}
		return "Desconhecido";
	}

}
