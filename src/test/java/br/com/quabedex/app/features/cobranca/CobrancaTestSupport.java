/*
 * Test helpers for the billing tests, built on the Karibu UI test base. They create users under
 * the master's structure and create active PIX subscriptions through the real services. Test
 * requests are pushed straight into FilterMain, without a servlet container, so cron and webhook
 * endpoints can be hit from a test. Notification texts are gathered so assertions can match them
 * or print them on failure. Each user name gets a `System.nanoTime()` suffix and each CNPJ comes
 * from a shared counter, so repeated runs against the same database do not collide on unique
 * columns.
 */
package br.com.quabedex.app.features.cobranca;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cobranca.model.CobrancaAssinatura;
import br.com.quabedex.app.features.cobranca.model.CobrancaTipoEnum;
import br.com.quabedex.app.features.cobranca.service.CobrancaAssinaturaService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioSenhaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;

import com.github.mvysny.kaributesting.v10.NotificationsKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.notification.Notification;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Shared steps of the billing-area tests: users and subscriptions created through the program's
 * services with unique names, valid CPF/CNPJ numbers, requests through FilterMain (cron, webhooks)
 * and the texts of the notifications shown.
 */
public abstract class CobrancaTestSupport extends KaribuTest {

	protected static final String SENHA = "Verde#2024x";
	/** The cron token CronResource accepts. */
	protected static final String CRON_TOKEN = "<CRON_TOKEN>";
	protected static final String TOKEN_STARK = "token-webhook-starkbank-local";

	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	protected FilterMain filterMain;
	@Autowired
	protected UsuarioService usuarioService;
	@Autowired
	protected EstruturaUsuarioService eus;
	@Autowired
	protected UsuarioSenhaService usuarioSenhaService;
	@Autowired
	protected CobrancaAssinaturaService cas;

	/**
	 * Looks up the structure link of the user whose login is `MASTER_LOGIN`; new users are created
	 * inside that user's structure.
	 */
	protected EstruturaUsuario master() {
		return eus.getFirstByUsuario(usuarioService.getByLogin(MASTER_LOGIN));
	}

	/** A new active user of acme (login = prefix + a unique number) with the password SENHA. */
	protected EstruturaUsuario novoUsuario(String prefixo, String rules) {
		// The nanosecond suffix makes the login, name and e-mail unique per call, e.g.
		// "credito123456789".
		String nome = prefixo + System.nanoTime();
		UsuarioDTO dto = new UsuarioDTO();
		dto.setNome(nome);
		dto.setLogin(nome);
		dto.setEmail(nome + "@teste.example");
		dto.setPerfil(UsuarioPerfilEnum.ADMINISTRATIVO);
		dto.setAtivo(true);
		dto.setRules(rules);
		// `saveAndCreate` returns a DTO carrying the new ids; the entity is reloaded by id so the
		// password can be set on it, and the structure link is reloaded so callers get a fully
		// loaded object.
		dto = usuarioService.saveAndCreate(dto, master().getEstrutura());
		Usuario u = usuarioService.getById(dto.getId()).get();
		usuarioSenhaService.atualizarSenha(u, SENHA);
		return eus.getById(dto.getEstruturaUsuarioId());
	}

	/**
	 * Seeded from the clock so separate runs start at different numbers: `currentTimeMillis() %
	 * 10_000_000 * 10` is below 100,000,000. It is atomic so parallel callers never draw the same
	 * value.
	 */
	private static final AtomicLong SEQUENCIA = new AtomicLong(System.currentTimeMillis() % 10_000_000L * 10);

	/** A valid, unique CNPJ (digits only). */
	protected static String cnpj() {
		// Eight digits from the counter plus the branch "0001" give the 12-digit CNPJ root; the
		// modulo keeps it at eight digits if the counter grows past 99,999,999.
		String base = String.format("%08d", SEQUENCIA.incrementAndGet() % 100_000_000L) + "0001";
		// Two passes of the mod-11 check digit: the first over 12 digits, the second over those 12
		// digits plus the first check digit. For root "000000010001" the first sum is 1×6 + 1×2 =
		// 8, so the digit is 11 − 8 = 3. The second sum is 1×7 + 1×3 + 3×2 = 16, remainder 5,
		// digit 6, giving "00000001000136".
		return dv(dv(base, new int[] { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 }),
				new int[] { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 });
	}

	/**
	 * Appends one check digit: the weighted sum of the first `pesos.length` digits modulo 11. A
	 * remainder of 0 or 1 yields 0, otherwise the digit is 11 − remainder.
	 */
	private static String dv(String s, int[] pesos) {
		int soma = 0;
		for (int i = 0; i < pesos.length; i++) {
			soma += (s.charAt(i) - '0') * pesos[i];
		}
		int r = soma % 11;
		return s + (r < 2 ? 0 : 11 - r);
	}

	/** An active PIX subscription saved through CobrancaAssinaturaService, as the form saves it. */
	protected CobrancaAssinatura novaAssinatura(String nome, BigDecimal valor) {
		CobrancaAssinatura ca = new CobrancaAssinatura();
		ca.setNome(nome);
		ca.setCpfCnpj(cnpj());
		ca.setListaEmail(nome.replace(' ', '.').toLowerCase() + "@cliente.example");
		ca.setCelular("11988887777");
		ca.setCep("01310100");
		ca.setLogradouro("Avenida Paulista");
		ca.setNumero("1000");
		ca.setBairro("Bela Vista");
		ca.setCidade("São Paulo");
		ca.setEstado("SP");
		ca.setVendedor("Vendedor");
		ca.setTipo(CobrancaTipoEnum.PIX);
		ca.setAtivo(true);
		ca.setValorMensal(valor);
		ca.setPeriodoCobrancaMeses(1);
		ca.setProximoVencimento(LocalDate.now().plusMonths(1));
		ca.setDataCriacao(LocalDate.now());
		ca.setNroUsuarios(0);
		ca.setNroLoginsOperadora(0);
		ca.setNroWhatsapp(0);
		ca.setNroRamais(0);
		ca.setNroLeads(0);
		return cas.save(ca);
	}

	/** Sends a request through FilterMain on localhost:8080, as the servlet container would. */
	protected MockHttpServletResponse send(String method, String uri, String body, String... params) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest(method, uri);
		req.setServerName("localhost");
		req.setServerPort(8080);
		req.addHeader("Host", "localhost:8080");
		// `params` holds name/value pairs; an odd count throws `ArrayIndexOutOfBoundsException` on
		// the last name.
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		// With a body the request is marked as UTF-8 JSON; with a null body neither content nor a
		// content type is set.
		if (body != null) {
			req.setContentType("application/json");
			req.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		// The chain throws so that any URI FilterMain does not answer itself fails the test
		// instead of returning an empty 200 response.
		filterMain.doFilter(req, res, (rq, rs) -> {
			throw new AssertionError("FilterMain passed " + uri + " on to the chain");
		});
		return res;
	}

	/** Runs a cron job through the cron URI with the cron token; returns the JSON reply. */
	protected JSONObject cron(String job, String... params) throws Exception {
		// The job name and the token come first, followed by the caller's extra name/value pairs;
		// a reply that is not a JSON object makes the `JSONObject` constructor throw.
		String[] all = new String[params.length + 4];
		all[0] = "cron-job";
		all[1] = job;
		all[2] = "cron-token";
		all[3] = CRON_TOKEN;
		System.arraycopy(params, 0, all, 4, params.length);
		return new JSONObject(send("GET", "/cron-resource", null, all).getContentAsString(StandardCharsets.UTF_8));
	}

	/** Posts a StarkBank "paid" event for an invoice, as the provider does. */
	protected MockHttpServletResponse starkPaid(String token, String invoiceId, long centavos) throws Exception {
		// The amount is in cents, so 2500 means R$ 25,00. The token travels as the "token" query
		// parameter, which is what lets tests send a wrong one.
		JSONObject invoice = new JSONObject().put("id", invoiceId).put("amount", centavos).put("status", "paid");
		JSONObject event = new JSONObject().put("subscription", "invoice")
				.put("log", new JSONObject().put("type", "paid").put("invoice", invoice));
		return send("POST", "/webhook-stark-bank", new JSONObject().put("event", event).toString(), "token", token);
	}

	/** Texts of the notifications now shown. */
	protected static String notifications() {
		// Joined with " | " so that a failed assertion prints all notifications on one line.
		return NotificationsKt.getNotifications().stream().map(CobrancaTestSupport::text).collect(Collectors.joining(" | "));
	}

	protected static void clearNotifications() {
		// Each notification is closed before the Karibu list is cleared, so none stays attached to
		// the UI for the next lookup.
		NotificationsKt.getNotifications().forEach(Notification::close);
		NotificationsKt.clearNotifications();
	}

	/** The text and inner HTML of a component and all its children. */
	protected static String text(Component c) {
		// A component's text can sit in the "text" property, in "innerHTML" or in the element
		// text, so all three are concatenated before recursing into the children. The same text
		// may therefore appear more than once, which is harmless for `contains` checks.
		StringBuilder sb = new StringBuilder(c.getElement().getProperty("text", ""))
				.append(c.getElement().getProperty("innerHTML", "")).append(c.getElement().getText());
		c.getChildren().forEach(ch -> sb.append(' ').append(text(ch)));
		return sb.toString();
	}

	protected static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		// `1000L` keeps the multiplication in long. The condition is checked first, so one that
		// already holds returns without sleeping. Otherwise it is polled every 300 ms until the
		// deadline passes, then an `AssertionError` is thrown.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + seconds + " s");
			}
			Thread.sleep(300);
		}
	}
}
