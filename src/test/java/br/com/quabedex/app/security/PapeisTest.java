/*
 * Checks how logins become Spring Security authorities by loading them through the
 * UserDetailsService and comparing authority names. It covers the master's full set, trimmed rules
 * with empty entries dropped, what registration keeps of given rules, and a route that opens only
 * with its role. Users come from UsuarioTestBase, with rules set either at registration or
 * directly in estrutura_usuario.
 */
package br.com.quabedex.app.security;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.sessions.SessionsView;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import com.github.mvysny.kaributesting.v10.MockAccessDeniedException;
import com.vaadin.flow.component.UI;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;

import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Roles of a login (job 5): UserDetailsServiceImpl turns estrutura_usuario.rules into authorities
 * (master: ROLE_MASTER and every role), the rules the registry accepts, and a route guarded by a role.
 */
class PapeisTest extends UsuarioTestBase {

	@Autowired
	private UserDetailsService userDetailsService;

	@Test
	void masterRecebeRoleMasterETodosOsPapeis() {
		// The master must hold ROLE_MASTER, ROLE_HOME and ROLE_ plus every name Roles.getAll
		// returns.
		Set<String> roles = roles(MASTER_LOGIN);
		assertTrue(roles.contains("ROLE_MASTER"));
		assertTrue(roles.contains("ROLE_HOME"));
		for (String r : new Roles().getAll()) {
			assertTrue(roles.contains("ROLE_" + r), r);
		}
	}

	@Test
	void regrasSaoAparadasEVaziasIgnoradas() {
		EstruturaUsuario eu = novoUsuario("regras", "", UsuarioPerfilEnum.COMERCIAL);
		// Entries are split on commas and trimmed. The blank entry between commas and the trailing
		// empty one yield nothing, and ROLE_HOME is added although the rules never name it.
		jdbc.update("update estrutura_usuario set rules=? where id=?", " SESSIONS_VIEW , ,EQUIPE_VIEW,", eu.getId());
		assertEquals(Set.of("ROLE_SESSIONS_VIEW", "ROLE_EQUIPE_VIEW", "ROLE_HOME"), roles(eu.getUsuario().getLogin()));
	}

	@Test
	void cadastroDescartaPapeisDesconhecidosComoMaster() {
		String nome = "importado" + System.nanoTime();
		UsuarioDTO dto = new UsuarioDTO();
		dto.setNome(nome);
		dto.setLogin(nome);
		dto.setEmail(nome + "@teste.example");
		dto.setPerfil(UsuarioPerfilEnum.COMERCIAL);
		dto.setAtivo(true);
		// "sessions view" is expected back as ROLE_SESSIONS_VIEW. MASTER and the unknown
		// NAO_EXISTE must not reach the saved login, which is looked up as nome@acme.
		dto.setRules("sessions view,MASTER,NAO_EXISTE");
		usuarioService.saveAndCreate(dto, master().getEstrutura());
		Set<String> roles = roles(nome + "@acme");
		assertTrue(roles.contains("ROLE_SESSIONS_VIEW"), roles.toString());
		assertFalse(roles.contains("ROLE_MASTER"), roles.toString());
		assertFalse(roles.contains("ROLE_NAO_EXISTE"), roles.toString());
	}

	@Test
	void rotaExigeOPapel() {
		EstruturaUsuario com = novoUsuario("comsessions", "SESSIONS_VIEW", UsuarioPerfilEnum.COMERCIAL);
		login(com.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("sessions");
		assertFalse(_find(SessionsView.class).isEmpty());

		// A fresh session keeps the first login from carrying over into the second.
		novaSessao();
		EstruturaUsuario sem = novoUsuario("semsessions", "EQUIPE_VIEW", UsuarioPerfilEnum.COMERCIAL);
		login(sem.getUsuario().getLogin(), SENHA, "");
		// Without SESSIONS_VIEW, navigating to sessions throws the access-denied exception and no
		// SessionsView is attached.
		assertThrows(MockAccessDeniedException.class, () -> UI.getCurrent().navigate("sessions"));
		assertTrue(_find(SessionsView.class).isEmpty());
	}

	/**
	 * Collects the authority names into a set, so comparisons ignore order and duplicates.
	 */
	private Set<String> roles(String login) {
		return new HashSet<>(userDetailsService.loadUserByUsername(login).getAuthorities().stream()
				.map(GrantedAuthority::getAuthority).collect(Collectors.toList()));
	}
}
