/*
 * Checks updatePermission on estrutura_usuario.rules, which holds a comma-separated list of role
 * names. Each test writes rules straight into the table with JdbcTemplate, calls the service, then
 * reads the column back with SQL. A revoke may drop only an exact list entry, and a grant appends
 * its role once, even when rules start as null.
 */
package br.com.quabedex.app.features.estrutura;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Permissões (job 14): granting and revoking a role on estrutura_usuario.rules through the service
 * the Permissões screen calls; a revoke removes the whole role only.
 */
class PermissoesTest extends UsuarioTestBase {

	@Test
	void revogarPapelTiraSoOPapelInteiro() {
		// ATIVIDADE_VIEW appears here only inside a longer role name, so revoking it must leave
		// this value unchanged.
		EstruturaUsuario a = comRegras("IMPORTACAO_ATIVIDADE_VIEW,SESSIONS_VIEW");
		EstruturaUsuario b = comRegras("IMPORTACAO_VIEW,ATIVIDADE_VIEW");
		EstruturaUsuario sozinho = comRegras("ATIVIDADE_VIEW");
		eus.updatePermission(Set.of(a.getId(), b.getId(), sozinho.getId()), "ATIVIDADE_VIEW", false);
		assertEquals("IMPORTACAO_ATIVIDADE_VIEW,SESSIONS_VIEW", regras(a));
		assertEquals("IMPORTACAO_VIEW", regras(b));
		// Removing the only role leaves an empty string, not null.
		assertEquals("", regras(sozinho));
	}

	@Test
	void concederPapelAcrescentaUmaVez() {
		EstruturaUsuario eu = comRegras("EQUIPE_VIEW");
		eus.updatePermission(Set.of(eu.getId()), "SESSIONS_VIEW", true);
		// Granting the same role a second time adds nothing, so the list ends with a single
		// SESSIONS_VIEW.
		eus.updatePermission(Set.of(eu.getId()), "SESSIONS_VIEW", true);
		assertEquals("EQUIPE_VIEW,SESSIONS_VIEW", regras(eu));
		// The user is fetched again through getById before hasPermission, since eu was loaded
		// before the grants.
		assertEquals(true, eus.hasPermission(eus.getById(eu.getId()), "SESSIONS_VIEW"));
	}

	@Test
	void concederPapelAUsuarioSemRegras() {
		// A null rules column counts as an empty list, so the result is just the granted role with
		// no leading comma.
		EstruturaUsuario eu = comRegras(null);
		eus.updatePermission(Set.of(eu.getId()), "SESSIONS_VIEW", true);
		assertEquals("SESSIONS_VIEW", regras(eu));
		assertEquals(true, eus.hasPermission(eus.getById(eu.getId()), "SESSIONS_VIEW"));
	}

	private EstruturaUsuario comRegras(String regras) {
		EstruturaUsuario eu = novoUsuario("perm", "", UsuarioPerfilEnum.COMERCIAL);
		// Overwrites whatever rules novoUsuario set, so each test starts from a known list; a null
		// argument stores SQL NULL.
		jdbc.update("update estrutura_usuario set rules=? where id=?", regras, eu.getId());
		return eu;
	}

	private String regras(EstruturaUsuario eu) {
		// Reads the column straight from the table, so the assertions check what was persisted.
		return jdbc.queryForObject("select rules from estrutura_usuario where id=?", String.class, eu.getId());
	}
}
