package br.com.quabedex.app.features.usuario;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioSenhaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Shared helpers of the usuario-area tests: users created through UsuarioService as the registry
 * saves them (unique names), the seeded master's link, and the mails in the mail stand-in.
 */
public abstract class UsuarioTestBase extends KaribuTest {

	/** The password the helper gives its users (passes the program's password rules). */
	protected static final String SENHA = "Verde#2024x";

	@Autowired
	protected UsuarioService usuarioService;

	@Autowired
	protected EstruturaUsuarioService eus;

	@Autowired
	protected UsuarioSenhaService usuarioSenhaService;

	@Autowired
	protected JdbcTemplate jdbc;

	protected EstruturaUsuario master() {
		return eus.getFirstByUsuario(usuarioService.getByLogin(MASTER_LOGIN));
	}

	/** A new active user of acme with the given rules and the password SENHA. */
	protected EstruturaUsuario novoUsuario(String prefixo, String rules, UsuarioPerfilEnum perfil) {
		String nome = prefixo + System.nanoTime();
		UsuarioDTO dto = new UsuarioDTO();
		dto.setNome(nome);
		dto.setLogin(nome);
		dto.setEmail(nome + "@teste.example");
		dto.setPerfil(perfil);
		dto.setAtivo(true);
		dto.setRules(rules);
		dto = usuarioService.saveAndCreate(dto, master().getEstrutura());
		Usuario u = usuarioService.getById(dto.getId()).get();
		usuarioSenhaService.atualizarSenha(u, SENHA);
		return eus.getById(dto.getEstruturaUsuarioId());
	}

	/** Mails the mail stand-in accepted for an address. */
	protected static JSONArray mailsTo(String email) throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
				URI.create("http://localhost:8096/mails.json?to=" + URLEncoder.encode(email, StandardCharsets.UTF_8))).build(),
				HttpResponse.BodyHandlers.ofString());
		return new JSONArray(r.body());
	}

	/** Starts a fresh browser session (as a second browser would). */
	protected void novaSessao() {
		tearDownVaadin();
		setupVaadin();
	}
}
