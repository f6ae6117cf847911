/*
 * Creates a commercial user, writes a notification to it directly through the service, and
 * confirms through SQL that the row is stored unread. It then logs in as that user, opens the
 * notifications page and finds the subject in the result list. Toggling the row's button must mark
 * it read in the database and flip the button's label. The jdbc template used by lido comes from
 * the base class.
 */
package br.com.quabedex.app.features.notificacoes;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.notificacoes.components.NotificacoesResultList;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Span;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * In-app notifications (jobs 23, 28): notify stores the row, the notificacoes page lists it and
 * toggles it read.
 */
class NotificacoesTest extends UsuarioTestBase {

	@Autowired
	private NotificacoesService notificacoesService;

	@Test
	void notificarListarEMarcarComoLida() {
		EstruturaUsuario eu = novoUsuario("notif", "", UsuarioPerfilEnum.COMERCIAL);
		// A unique subject makes lido's queryForObject match one row; it throws when zero or
		// several rows match.
		String assunto = "Aviso " + System.nanoTime();
		notificacoesService.notify(eu, assunto, "Sua proposta foi aprovada");
		assertEquals(Boolean.FALSE, lido(eu, assunto));

		login(eu.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("notificacoes");
		NotificacoesResultList lista = _get(NotificacoesResultList.class);
		// _get fails unless exactly one span with the subject is inside the list, so this line is
		// itself the listing check.
		_get(lista, Span.class, spec -> spec.withText(assunto));
		_click(_get(lista, NotificacoesResultList.ToggleStatusButton.class, spec -> spec.withText("Marcar como lida")));
		assertEquals(Boolean.TRUE, lido(eu, assunto));
		// The label now offers the opposite action, which shows the row was re-rendered after the
		// toggle.
		_get(lista, NotificacoesResultList.ToggleStatusButton.class, spec -> spec.withText("Marcar como não lida"));
	}

	/**
	 * Reads the lido column for this user and subject. The callers compare it against Boolean.TRUE
	 * or Boolean.FALSE.
	 */
	private Boolean lido(EstruturaUsuario eu, String assunto) {
		return jdbc.queryForObject("select lido from notificacoes where estrutura_usuario_id=? and assunto=?", Boolean.class,
				eu.getId(), assunto);
	}
}
