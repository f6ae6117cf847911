/*
 * Tests the password change made from the configuration screen and the rule checks of
 * UsuarioValidacaoSenha. The first test drives the Vaadin dialog, then reads the stored hashes
 * with SQL and checks them with the application's PasswordEncoder. The second test calls valido
 * directly, which returns a message naming the rule broken, or an empty string when none is.
 */
package br.com.quabedex.app.features.usuario;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.util.UsuarioValidacaoSenha;
import br.com.quabedex.app.features.usuario.views.UsuarioNovaSenhaView;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.PasswordField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Minhas configurações → Alterar Senha (job 11) and the password rules it applies.
 */
class SenhaTest extends UsuarioTestBase {

	@Autowired
	private PasswordEncoder passwordEncoder;

	@Test
	void alterarSenhaEmMinhasConfiguracoes() {
		EstruturaUsuario eu = novoUsuario("config", "USER_CONFIG_VIEW", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("configuracoes");
		_click(_get(Button.class, spec -> spec.withText("Alterar Senha")));
		UsuarioNovaSenhaView dialog = _get(UsuarioNovaSenhaView.class);
		_setValue(_get(dialog, PasswordField.class, spec -> spec.withLabel("Nova Senha")), "Azul#2025Mar");
		_setValue(_get(dialog, PasswordField.class, spec -> spec.withLabel("Confirme Senha")), "Azul#2025Mar");
		_click(_get(dialog, Button.class, spec -> spec.withText("Confirmar")));

		Long id = eu.getUsuario().getId();
		// After the change, senha holds the new hash, usuario_senhas.senha1 holds the same hash
		// and senha2 still matches the old password SENHA.
		String senha = jdbc.queryForObject("select senha from usuario where id=?", String.class, id);
		assertTrue(passwordEncoder.matches("Azul#2025Mar", senha));
		assertEquals(senha, jdbc.queryForObject("select senha1 from usuario_senhas where usuario_id=?", String.class, id));
		assertTrue(passwordEncoder.matches(SENHA, jdbc.queryForObject("select senha2 from usuario_senhas where usuario_id=?", String.class, id)));
	}

	@Test
	void regrasDaSenha() {
		EstruturaUsuario eu = novoUsuario("regra", "", UsuarioPerfilEnum.COMERCIAL);
		Usuario u = eu.getUsuario();
		// Each sample breaks one rule: seven characters, no uppercase, no lowercase, no digit,
		// three equal letters in a row (ccc), then the current password. The message prefix names
		// that rule.
		assertTrue(erro(u, "Ab1#xyz").startsWith("Mínimo de 8"));
		assertTrue(erro(u, "abcdef1#x").startsWith("Mínimo 1 letra Maiúscula"));
		assertTrue(erro(u, "ABCDEF1#X").startsWith("Mínimo 1 letra Minúscula"));
		assertTrue(erro(u, "Abcdefgh!x").startsWith("Mínimo 1 Número"), "a password without a digit");
		assertTrue(erro(u, "Abccc123#x").startsWith("Nao pode haver mais de 2"));
		assertTrue(erro(u, SENHA).startsWith("Voce nao pode reutilizar"));
		// The login is changed on the object only, and the next sample holds its name part in
		// uppercase, so the login match ignores case.
		u.setLogin("joana@acme");
		assertTrue(erro(u, "x1#JOANA!").startsWith("Seu login"));
		// This sample holds acme in mixed case and is rejected with the structure-name message.
		assertTrue(erro(u, "Zx1#AcMe90").startsWith("Nome da sua estrutura"));
		// The confirmation differs from the password by one letter, so the mismatch message comes
		// back.
		assertTrue(UsuarioValidacaoSenha.valido(u, "Rio#2025Sol", "Rio#2025Soi", usuarioSenhaService).startsWith("Senhas não conferem"));
		// An empty string means the password passed every check.
		assertEquals("", erro(u, "Rio#2025Sol"));
	}

	/**
	 * Passes the same value as password and confirmation, so only the content rules are exercised.
	 */
	private String erro(Usuario u, String senha) {
		return UsuarioValidacaoSenha.valido(u, senha, senha, usuarioSenhaService);
	}
}
