/*
 * Registers a servlet session listener as a Spring bean, so that when the container destroys an
 * HTTP session its persisted record is ended through SessionsService; session creation does
 * nothing.
 */
package br.com.quabedex.app.features.sessions.service;

import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SessionsConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private SessionsService sessionsService;

	@Bean
	public HttpSessionListener SessionsConfigBean() {
		return new HttpSessionListener() {

			@Override
			public void sessionCreated(HttpSessionEvent hse) {
			}

			@Override
			public void sessionDestroyed(HttpSessionEvent hse) {
				// Only the session id is passed on; the lookup and the update happen in
				// SessionsService.
				sessionsService.encerrarSessao(hse.getSession().getId());
			}
		};
	}
}
