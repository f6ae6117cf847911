/*
 * Handles every unmatched route by forwarding to AccessDeniedView, so an unknown address looks
 * like a permission denial, while still reporting HTTP status 404.
 */
package br.com.quabedex.app.security;

import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.ErrorParameter;
import com.vaadin.flow.router.NotFoundException;
import com.vaadin.flow.router.RouteNotFoundError;

public class CustomNotFoundTarget extends RouteNotFoundError {

	private static final long serialVersionUID = 3337229943239284836L;

	@Override
	public int setErrorParameter(final BeforeEnterEvent event,
			final ErrorParameter<NotFoundException> parameter) {

		event.forwardTo(AccessDeniedView.class);
		return 404;
	}
}
