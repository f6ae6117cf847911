package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppContaRepository;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static com.github.mvysny.kaributesting.v10.LocatorJ._get;

/** Shared set-up of the WhatsApp tests: accounts known to the stand-ins, contacts, webhook calls. */
public abstract class WhatsTestSupport extends KaribuTest {

	/** Account ids that the program routes to a tenant's own bot. */
	private static final Set<Long> CONTAS_COM_BOT = Set.of(2L, 39L, 42L, 60L, 68L, 124L, 158L, 161L);

	protected static final HttpClient HTTP = HttpClient.newHttpClient();

	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	protected FilterMain filterMain;
	@Autowired
	protected WhatsAppContaRepository contaRepository;
	@Autowired
	protected WhatsAppService whatsAppService;
	@Autowired
	protected WhatsAppAtendimentoService atendimentoService;
	@Autowired
	protected EstruturaService estruturaService;
	@Autowired
	protected EstruturaUsuarioService eus;
	@Autowired
	protected br.com.quabedex.app.features.usuario.service.UsuarioService usuarioService;
	@Autowired
	protected br.com.quabedex.app.features.usuario.service.UsuarioSenhaService usuarioSenhaService;

	protected static final String SENHA = "Teste#Whats2026";

	/** The seeded service account (SERVICO_ENVIO_WHATS) is known to the Moorse stand-in. */
	@org.junit.jupiter.api.BeforeEach
	public void registrarContaServico() throws Exception {
		http("POST", "http://localhost:8093/register?id=servico", null, null);
	}

	/**
	 * Logs in as the master; tried once more when the login page is still shown (a background task of an
	 * earlier test may have run inside the first attempt's request).
	 */
	protected void entrar() {
		loginMaster();
		if (UI.getCurrent().getChildren().anyMatch(c -> c instanceof br.com.quabedex.app.features.login.LoginView)) {
			loginMaster();
		}
	}

	/** Runs the UI's pending tasks until the condition holds (async senders repaint through ui.access). */
	protected static void aguardarNaTela(BooleanSupplier condicao, int segundos) throws InterruptedException {
		long fim = System.currentTimeMillis() + segundos * 1000L;
		do {
			com.github.mvysny.kaributesting.v10.MockVaadin.clientRoundtrip();
			if (condicao.getAsBoolean()) {
				return;
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < fim);
	}

	/** A new numero, Brazilian mobile shape, unique enough for the shared database. */
	protected static String numeroNovo() {
		return "55119" + (10000000 + ThreadLocalRandom.current().nextInt(89999999));
	}

	protected static String unico() {
		return Long.toString(System.nanoTime(), 36);
	}

	/** A new active atendimento account of estrutura 1 (not one of the ids routed to a tenant bot). */
	protected WhatsAppConta novaConta(WhatsAppFornecedorEnum fornecedor) throws Exception {
		WhatsAppConta c;
		do {
			c = new WhatsAppConta();
			c.setEstrutura(estruturaService.getById(1L));
			c.setNumero(numeroNovo());
			c.setMooseId("tw-" + unico());
			c.setAtivo(true);
			c.setAtendimento(true);
			c.setApiOficial(false);
			c.setFornecedor(fornecedor);
			c.setHoraInicial1(LocalTime.MIN);
			c.setHoraFinal1(LocalTime.of(23, 59));
			c = contaRepository.save(c);
			if (CONTAS_COM_BOT.contains(c.getId())) {
				c.setAtivo(false);
				c.setAtendimento(false);
				contaRepository.save(c);
				c = null;
			}
		} while (c == null);
		if (fornecedor == WhatsAppFornecedorEnum.MOORSE) {
			http("POST", "http://localhost:8093/register?id=" + c.getMooseId(), null, null);
		}
		return c;
	}

	protected EstruturaUsuario master() {
		return eus.getMasterEstrutura(estruturaService.getById(1L));
	}

	/** A new active user of estrutura 1 (password SENHA). */
	protected EstruturaUsuario novoUsuario(String prefixo) {
		String nome = prefixo + System.nanoTime();
		br.com.quabedex.app.features.usuario.dto.UsuarioDTO dto = new br.com.quabedex.app.features.usuario.dto.UsuarioDTO();
		dto.setNome(nome);
		dto.setLogin(nome);
		dto.setEmail(nome + "@teste.example");
		dto.setPerfil(br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum.COMERCIAL);
		dto.setAtivo(true);
		dto.setRules("");
		dto = usuarioService.saveAndCreate(dto, master().getEstrutura());
		usuarioSenhaService.atualizarSenha(usuarioService.getById(dto.getId()).get(), SENHA);
		return eus.getById(dto.getEstruturaUsuarioId());
	}

	/** A contact of the account with an open atendimento held by the master. */
	protected WhatsAppAtendimento atendimentoAberto(WhatsAppConta conta) {
		WhatsApp w = whatsAppService.criar(numeroNovo(), master(), conta, WhatsAppEtapaEnum.ATENDENTE);
		return atendimentoService.getAndCreate(w, null, WhatsAppEtapaEnum.ATENDENTE);
	}

	/** Posts to the program's URI through FilterMain, as the provider does; returns the body. */
	protected String webhook(String uri, String json) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", uri.replaceAll("\\?.*", ""));
		req.addHeader("Host", "localhost:8080");
		if (uri.contains("?")) {
			for (String kv : uri.substring(uri.indexOf('?') + 1).split("&")) {
				req.addParameter(kv.split("=")[0], kv.split("=")[1]);
			}
		}
		req.setContentType("application/json");
		req.setContent(json.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse res = new MockHttpServletResponse();
		filterMain.doFilter(req, res, new MockFilterChain());
		return res.getContentAsString();
	}

	public static String http(String method, String url, String body, String apiKey) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json");
		if (apiKey != null) {
			b.header("X-Api-Key", apiKey);
		}
		return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** The messages the Moorse stand-in holds for an account. */
	protected static String moorseMensagens(String mooseId) throws Exception {
		JSONObject all = new JSONObject(http("GET", "http://localhost:8093/messages.json", null, null));
		return all.has(mooseId) ? all.getJSONObject(mooseId).getJSONArray("messages").toString() : "[]";
	}

	protected static void aguardar(BooleanSupplier condicao, int segundos) throws InterruptedException {
		long fim = System.currentTimeMillis() + segundos * 1000L;
		while (!condicao.getAsBoolean() && System.currentTimeMillis() < fim) {
			Thread.sleep(200);
		}
	}

	/** The texts of the open notifications, joined by " | "; they are then cleared. */
	protected static String notificacoes() {
		String t = com.github.mvysny.kaributesting.v10.NotificationsKt.getNotifications().stream().map(WhatsTestSupport::texto)
				.collect(java.util.stream.Collectors.joining(" | "));
		com.github.mvysny.kaributesting.v10.NotificationsKt.clearNotifications();
		return t;
	}

	/** The text a component shows, its children's included. */
	protected static String texto(Component c) {
		StringBuilder sb = new StringBuilder(c.getElement().getProperty("text", "")).append(c.getElement().getProperty("innerHTML", ""))
				.append(c.getElement().getText());
		c.getChildren().forEach(ch -> sb.append(' ').append(texto(ch)));
		return sb.toString();
	}

	/** A button by its tooltip, under a component. */
	protected static Button botao(Component root, String tooltip) {
		return _get(root, Button.class, spec -> spec.withPredicate(b -> tooltip.equals(b.getTooltip() == null ? null : b.getTooltip().getText())));
	}
}
