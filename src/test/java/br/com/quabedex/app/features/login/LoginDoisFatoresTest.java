/*
 * Covers the second-factor login path and its master screens with Karibu. Users come from
 * novoUsuario in the base class. usuarioAntigo backdates data_cadastro by three days so a second
 * factor is demanded. Codes are computed by totp from the user's secret or read from the inbox
 * through mailsTo, by polling for the subject line. Tests that change shared settings restore them
 * in finally, and novaSessao starts a fresh session before the next login.
 */
package br.com.quabedex.app.features.login;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.model.Configurations;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.dicasistema.DicaHomeView;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.login.model.DoisFatoresDesativacao;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Second factor (jobs 6, 19, 20, 21, 29): after its first 48 hours a user needs the authenticator
 * code or a code sent by e-mail; activating 2FA on dois-fatores; the master's Desbloquear 2FA and
 * the SMS switch.
 */
class LoginDoisFatoresTest extends UsuarioTestBase {

	@Autowired
	private ConfigurationsService configurationsService;

	@Test
	@SuppressWarnings("unchecked")
	void depoisDe48HorasPedeOCodigoQueChegaPorEmail() throws Exception {
		EstruturaUsuario eu = usuarioAntigo("email2fa");
		String login = eu.getUsuario().getLogin();
		// An empty code must keep the user on LoginView.
		login(login, SENHA, "");
		assertFalse(_find(LoginView.class).isEmpty(), "no code after 48 h must not log in");
		// Picks a code that cannot be the current TOTP: 000000, or 111111 when 000000 happens to
		// be valid.
		login(login, SENHA, "000000".equals(totp(eu.getUsuario().getSecretCode())) ? "111111" : "000000");
		assertFalse(_find(LoginView.class).isEmpty(), "a wrong authenticator code must not log in");

		// Switches to the e-mail method and enters the six-digit code read from the mailbox.
		_setValue(_get(RadioButtonGroup.class, spec -> spec.withId("rbTipoAutenticacao")), "E-mail");
		_setValue(_get(TextField.class, spec -> spec.withId("txtCodigo")), codigoDoEmail(eu.getUsuario().getEmail()));
		_click(_get(Button.class, spec -> spec.withId("btnLogar")));
		assertTrue(_find(LoginView.class).isEmpty());
		// Reaching DicaHomeView shows that the login finished.
		_get(DicaHomeView.class);
	}

	@Test
	void ativarDoisFatoresEEntrarComOAutenticador() {
		EstruturaUsuario eu = novoUsuario("ativa2fa", "", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("dois-fatores");
		_click(_get(Button.class, spec -> spec.withText("ATIVAR AUTENTICAÇÃO DE 2 FATORES")));
		DoisFatoresView dialog = _get(DoisFatoresView.class);
		String chave = _get(dialog, TextField.class, spec -> spec.withLabel("Sua Chave(Não compartilhe)")).getValue();
		// The key on screen is Base32; decoding it gives the secret that totp uses and the
		// database should hold.
		String secret = new String(new Base32().decode(chave));
		_setValue(_get(dialog, TextField.class, spec -> spec.withLabel("Digite codigo de 2 fatores")), totp(secret));
		_click(_get(dialog, Button.class, spec -> spec.withText("Autenticar")));
		// After a successful authentication, the decoded secret is stored on the user.
		assertEquals(secret, jdbc.queryForObject("select secret_code from usuario where id=?", String.class, eu.getUsuario().getId()));

		novaSessao();
		// Backdating three days puts the user past 48 hours, so the login now requires the
		// authenticator code.
		jdbc.update("update usuario set data_cadastro=? where id=?", LocalDate.now().minusDays(3), eu.getUsuario().getId());
		login(eu.getUsuario().getLogin(), SENHA, totp(secret));
		assertTrue(_find(LoginView.class).isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	void masterDesbloqueiaDoisFatores() {
		EstruturaUsuario eu = novoUsuario("bloq2fa", "", UsuarioPerfilEnum.COMERCIAL);
		// Inserts a blocked record with ativo 0 and quantasx 3.
		jdbc.update("insert into dois_fatores_desativacao (usuario_id, data_desativacao, ultima_hora, ativo, quantasx, observacao)"
				+ " values (?, ?, ?, 0, 3, 'bloqueado')", eu.getUsuario().getId(), LocalDate.now(), LocalTime.now());
		loginMaster();
		UI.getCurrent().navigate("desbloquear-2fa");
		Grid<DoisFatoresDesativacao> grid = _get(Grid.class);
		DoisFatoresDesativacao linha = null;
		// Scans every grid row for the new user's record.
		for (int i = 0; i < GridKt._size(grid); i++) {
			if (GridKt._get(grid, i).getUsuario().getId().equals(eu.getUsuario().getId())) {
				linha = GridKt._get(grid, i);
			}
		}
		grid.select(linha);
		_click(_get(Button.class, spec -> spec.withText("Desbloquear")));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// Unblocking resets quantasx to 0.
		assertEquals(0, jdbc.queryForObject("select quantasx from dois_fatores_desativacao where usuario_id=?", Integer.class,
				eu.getUsuario().getId()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void ligarSmsMostraOModoNoLogin() {
		// The SMS setting is global, so its old value is kept and written back in finally.
		String antes = configurationsService.get(ConfigurationEnum.AUTENTICACAO_SMS).getValor();
		try {
			loginMaster();
			UI.getCurrent().navigate("autenticacao-sms");
			_setValue(_get(RadioButtonGroup.class, spec -> spec.withLabel("Autenticação via SMS")), "Ligado");
			_click(_get(Button.class, spec -> spec.withText("Salvar")));
			assertEquals("true", configurationsService.get(ConfigurationEnum.AUTENTICACAO_SMS).getValor());

			novaSessao();
			UI.getCurrent().navigate(LoginView.class);
			RadioButtonGroup<String> rb = _get(RadioButtonGroup.class, spec -> spec.withId("rbTipoAutenticacao"));
			// After switching SMS on, a fresh login screen offers SMS among the methods.
			assertTrue(rb.getListDataView().getItems().anyMatch("SMS"::equals));
		} finally {
			Configurations c = configurationsService.get(ConfigurationEnum.AUTENTICACAO_SMS);
			c.setValor(antes);
			configurationsService.save(c);
		}
	}

	/** A user created three days ago (past the 48 hours without a second factor). */
	private EstruturaUsuario usuarioAntigo(String prefixo) {
		EstruturaUsuario eu = novoUsuario(prefixo, "", UsuarioPerfilEnum.COMERCIAL);
		jdbc.update("update usuario set data_cadastro=? where id=?", LocalDate.now().minusDays(3), eu.getUsuario().getId());
		return eu;
	}

	private String codigoDoEmail(String email) throws Exception {
		// Tries up to 50 times with 200 ms pauses, about 10 seconds, for a mail whose subject
		// carries a six-digit code.
		for (int i = 0; i < 50; i++) {
			JSONArray mails = mailsTo(email);
			for (int j = 0; j < mails.length(); j++) {
				Matcher m = Pattern.compile("Código de Verificação (\\d{6})").matcher(mails.getJSONObject(j).optString("subject"));
				if (m.find()) {
					return m.group(1);
				}
			}
			Thread.sleep(200);
		}
		// Fails the test when no matching subject arrives in time.
		throw new AssertionError("no login code e-mailed to " + email);
	}
}
