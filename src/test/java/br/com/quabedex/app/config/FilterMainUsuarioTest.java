/*
 * Exercises FilterMain as a servlet filter with Spring mock requests and responses, checking the
 * JSON or HTML it writes for each URI and the database effects through JDBC. Most calls go through
 * call, which runs the server's CharacterEncodingFilter before FilterMain, and request, which adds
 * a Host header; two tests bypass one or the other on purpose. Users come from novoUsuario in the
 * base class and other rows from raw inserts tagged with a nanoTime suffix, so repeated runs don't
 * match each other's data. The cron tests use both ways a job is authorised here: a cron-token
 * parameter and the X-Appengine-Cron header.
 */
package br.com.quabedex.app.config;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.filter.CharacterEncodingFilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The URIs FilterMain routes for this area: health (job 2), the user export API (job 3) and the
 * cron jobs NOTIFICACAO_DIARIA (job 26) and BLOQUEAR_USUARIOS_INATIVOS (job 27).
 */
class FilterMainUsuarioTest extends UsuarioTestBase {

	@Autowired
	private FilterMain filterMain;

	@Autowired
	private CharacterEncodingFilter encodingFilter;

	@Test
	void healthRespondeUp() throws Exception {
		MockHttpServletResponse res = call(request("GET", "/health"));
		assertEquals(200, res.getStatus());
		assertEquals("UP", new JSONObject(res.getContentAsString()).getString("status"));
	}

	@Test
	void healthRespondeSemHost() throws Exception {
		// an HTTP/1.0 client sends no Host header
		MockHttpServletResponse res = call(new MockHttpServletRequest("GET", "/health"));
		assertEquals(200, res.getStatus());
	}

	@Test
	void exportacaoDeUsuarios() throws Exception {
		EstruturaUsuario eu = novoUsuario("export", "", UsuarioPerfilEnum.COMERCIAL);
		MockHttpServletRequest req = request("POST", "/usuario-integration");
		// The token must be the structure's integration token, and a last-load time this far back
		// means the freshly created user falls within the export.
		req.setContent(("{\"tokenEstrutura\":\"token-integracao-acme\",\"dataHoraUltimaCarga\":\"2023-01-01 00:00:00\"}")
				.getBytes(StandardCharsets.UTF_8));
		JSONArray arr = new JSONArray(call(req).getContentAsString());
		JSONObject u = null;
		// Other users are exported too, so the whole array is scanned for the new user's login; if
		// several matched, the last would win.
		for (int i = 0; i < arr.length(); i++) {
			if (eu.getUsuario().getLogin().equals(arr.getJSONObject(i).getString("login"))) {
				u = arr.getJSONObject(i);
			}
		}
		assertEquals(eu.getId().longValue(), u.getLong("id"));
		assertEquals("COMERCIAL", u.getString("perfil"));
		assertTrue(u.getBoolean("ativo"));

		// A POST with no body gets the HTML help page rather than JSON, while a body with a wrong
		// token gets a JSON object carrying the message under erro.
		assertTrue(call(request("POST", "/usuario-integration")).getContentAsString().contains("<html>"), "help page");
		req = request("POST", "/usuario-integration");
		req.setContent("{\"tokenEstrutura\":\"errado\",\"dataHoraUltimaCarga\":\"2023-01-01 00:00:00\"}".getBytes(StandardCharsets.UTF_8));
		// Decoded as UTF-8 explicitly because the message has an accented character and the mock
		// response would otherwise decode with its own default charset.
		assertEquals("Token Estrutura Inválido", new JSONObject(call(req).getContentAsString(StandardCharsets.UTF_8)).getString("erro"));
	}

	@Test
	void exportacaoComOCorpoDaPaginaDeAjuda() throws Exception {
		// Takes the sample body from the help page's pre block (5 skips the length of "<pre>"),
		// swaps the placeholder for a valid token and posts it back, so the documented example
		// itself must be accepted and answered with a JSON array.
		String ajuda = call(request("POST", "/usuario-integration")).getContentAsString(StandardCharsets.UTF_8);
		String corpo = ajuda.substring(ajuda.indexOf("<pre>") + 5, ajuda.indexOf("</pre>"))
				.replace("SOLICITE_SEU_TOKEN_AO_SUPORTE", "token-integracao-acme");
		MockHttpServletRequest req = request("POST", "/usuario-integration");
		req.setContent(corpo.getBytes(StandardCharsets.UTF_8));
		String resposta = call(req).getContentAsString(StandardCharsets.UTF_8);
		assertTrue(resposta.startsWith("["), resposta);
	}

	/**
	 * FilterMain is called directly without CharacterEncodingFilter, so the accented title of the
	 * help page must come out readable from FilterMain's own encoding alone.
	 */
	@Test
	void paginaDeAjudaEmUtf8SemOFiltroDeCodificacao() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		filterMain.doFilter(request("POST", "/usuario-integration"), res, new MockFilterChain());
		assertTrue(res.getContentAsString().contains("Integração Usuários"), res.getContentAsString());
	}

	@Test
	void cronBloqueiaUsuariosInativos() throws Exception {
		EstruturaUsuario antigo = novoUsuario("antigo", "", UsuarioPerfilEnum.COMERCIAL);
		EstruturaUsuario recente = novoUsuario("recente", "", UsuarioPerfilEnum.COMERCIAL);
		// One user last logged in 100 days ago and the other yesterday; only the first is expected
		// to be deactivated, so the cutoff lies between the two.
		jdbc.update("update usuario set ultimo_login=? where id=?", LocalDateTime.now().minusDays(100), antigo.getUsuario().getId());
		jdbc.update("update usuario set ultimo_login=? where id=?", LocalDateTime.now().minusDays(1), recente.getUsuario().getId());

		// Without cron-token and without the cron header the job is refused with "Nao autorizado"
		// and the old user stays active.
		MockHttpServletRequest semToken = request("GET", "/cron-resource");
		semToken.setParameter("cron-job", "BLOQUEAR_USUARIOS_INATIVOS");
		assertEquals("Nao autorizado", new JSONObject(call(semToken).getContentAsString()).getString("erro"));
		assertTrue(ativo(antigo));

		MockHttpServletRequest req = request("GET", "/cron-resource");
		req.setParameter("cron-job", "BLOQUEAR_USUARIOS_INATIVOS");
		req.setParameter("cron-token", "<CRON_TOKEN>");
		// The checks right after the call expect the blocking to be finished when the response
		// returns, unlike the daily summary below, which is polled.
		assertTrue(new JSONObject(call(req).getContentAsString()).getBoolean("success"));
		assertFalse(ativo(antigo));
		assertTrue(ativo(recente));
	}

	@Test
	void cronResumoDiarioNotificaAsMovimentacoes() throws Exception {
		EstruturaUsuario eu = novoUsuario("resumo", "", UsuarioPerfilEnum.COMERCIAL);
		jdbc.update("update usuario set informativo_com_hierarquia=0 where id=?", eu.getUsuario().getId());
		// The nanoTime marker names the client, stage and origin and is the order number, so the
		// summary notification for this run can be found by a LIKE on its text.
		String n = "R" + System.nanoTime();
		long cliente = insert("insert into cliente (nome, cpf_cnpj) values ('Cliente " + n + "', '11222333000181')");
		long etapa = insert("insert into pedido_etapa (nome, ativo, editavel, sincronizavel) values ('Etapa " + n + "', 1, 1, 0)");
		long origem = insert("insert into pedido_origem (nome) values ('Origem " + n + "')");
		insert("insert into pedido (numero, data_cadastro, data_hora_atualizacao, pedido_tipo, cliente_id, pedido_etapa_id,"
				+ " pedido_origem_id, estrutura_usuario_id) values ('" + n + "', current_date(), now(), 'COMERCIAL', " + cliente
				+ ", " + etapa + ", " + origem + ", " + eu.getId() + ")");

		MockHttpServletRequest req = request("GET", "/cron-resource");
		req.setParameter("cron-job", "NOTIFICACAO_DIARIA");
		// Here the job is authorised by the X-Appengine-Cron header instead of a cron-token
		// parameter.
		req.addHeader("X-Appengine-Cron", "true");
		assertTrue(new JSONObject(call(req).getContentAsString()).getBoolean("success"));

		String sql = "select count(*) from notificacoes where estrutura_usuario_id=? and assunto='Resumo de movimentações diárias'"
				+ " and mensagem like ?";
		// The notification shows up later, so the count is polled up to 150 times with 200 ms
		// pauses, about 30 seconds, before the final check demands exactly one.
		for (int i = 0; i < 150 && jdbc.queryForObject(sql, Integer.class, eu.getId(), "%" + n + "%") == 0; i++) {
			Thread.sleep(200);
		}
		assertEquals(1, jdbc.queryForObject(sql, Integer.class, eu.getId(), "%" + n + "%"));
	}

	private boolean ativo(EstruturaUsuario eu) {
		return jdbc.queryForObject("select ativo from estrutura_usuario where id=?", Boolean.class, eu.getId());
	}

	private long insert(String sql) {
		KeyHolder kh = new GeneratedKeyHolder();
		jdbc.update(con -> {
			PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
			return ps;
		}, kh);
		return kh.getKey().longValue();
	}

	/**
	 * Adds the Host header a browser would send; healthRespondeSemHost builds its request without
	 * this helper to cover a request with no Host.
	 */
	private static MockHttpServletRequest request(String method, String uri) {
		MockHttpServletRequest req = new MockHttpServletRequest(method, uri);
		req.addHeader("Host", "localhost:8080");
		return req;
	}

	/**
	 * The chain handed to FilterMain is an empty MockFilterChain, so the response holds only what
	 * FilterMain itself writes.
	 */
	private MockHttpServletResponse call(MockHttpServletRequest req) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		// through the server's encoding filter first, as a request to the program goes
		encodingFilter.doFilter(req, res, (rq, rs) -> filterMain.doFilter(rq, rs, new MockFilterChain()));
		return res;
	}
}
