/*
 * Keeps one HTTP context whose cookie-store attribute points at the store held here, so cookies
 * the client receives and cookies added through these methods share one store. The store exists
 * only after setDefaultHttpContext has run, directly or through getHttpContext, and the cookie
 * methods need it first.
 */
package br.com.quabedex.integreation.conexaoExterna;

import java.util.List;

import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;

public class ContextHttp {

	private BasicHttpContext context;
	private BasicCookieStore cookie;

	public BasicHttpContext getHttpContext() {
		if (context == null) {
			return setDefaultHttpContext();
		}
		return context;
	}

	public BasicHttpContext setDefaultHttpContext() {
		cookie = new BasicCookieStore();
		context = new BasicHttpContext();
		context.setAttribute(HttpClientContext.COOKIE_STORE, cookie);
		return context;
	}
	
	public void addCookie(String key,String value) {
		 cookie.addCookie(new BasicClientCookie(key, value));
	}
	
	public void addCookie(Cookie cookie) {
		 this.cookie.addCookie(cookie);
	}
	
	public void removeAllCookies() {
			cookie.clear();
	}
	
	public List<Cookie>  getCookies() {
		return cookie.getCookies();
	}
	
	/**
	 * Drops every cookie with that exact name, whatever its domain or path. It clears the store
	 * and adds back the other cookies from the list read beforehand.
	 */
	public void removeCookie(String name) {
		List<Cookie> lista	 = cookie.getCookies();
		cookie.clear();
		for (Cookie cookie : lista) {
			if (!cookie.getName().equals(name)) {
				this.cookie.addCookie(cookie);
			}
		}
	}
}
