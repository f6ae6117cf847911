/*
 * Sends real e-mails through the application and checks delivery by querying a mail server's JSON
 * API at MAIL. Helpers make a client with a due date today and a CLIENTES activity with a unique
 * subject, and each activity is recorded in criadas so it can be switched off after each test. The
 * tests cover a direct test send, the daily cron through FilterMain with and without its header,
 * and a direct send to a malformed recipient whose provider error must be written to email_log.
 * Delivery is asynchronous, so every outcome is polled with waitUntil.
 */
package br.com.quabedex.app.features.email;

import static br.com.quabedex.app.features.marketing.AreaTestSupport.http;
import static br.com.quabedex.app.features.marketing.AreaTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.ClienteVencimento;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteVencimentoService;
import br.com.quabedex.app.features.email.model.EmailAtividade;
import br.com.quabedex.app.features.email.model.EmailAtividadeTipoEnum;
import br.com.quabedex.app.features.email.repository.EmailAtividadeRepository;
import br.com.quabedex.app.features.email.service.EmailAtividadeService;
import br.com.quabedex.app.features.email.service.SendMailService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.marketing.AreaTestSupport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * E-mail: an activity's test send reaching the mail stand-in (job 15), the daily e-mails through
 * the cron endpoint, each activity sending its own subject (jobs 14, 16), and the transport's log
 * of provider errors (job 17).
 */
class EmailTest extends KaribuTest {

	/**
	 * The base URL of the mail server comes from the environment, falling back to a local port.
	 */
	private static final String MAIL = System.getenv().getOrDefault("MAILERSEND_URL", "http://localhost:8096");

	@Autowired
	private FilterMain filterMain;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private EmailAtividadeService atividadeService;
	@Autowired
	private EmailAtividadeRepository atividadeRepository;
	@Autowired
	private SendMailService sendMailService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private ClienteVencimentoService vencimentoService;

	private final List<EmailAtividade> criadas = new ArrayList<>();

	/**
	 * Created activities are switched off instead of deleted, so later cron runs in other tests do
	 * not send them again.
	 */
	@AfterEach
	void desativar() {
		criadas.forEach(ea -> jdbc.update("update email_atividade set ativo=0 where id=?", ea.getId()));
	}

	@Test
	void envioDeTesteDaAtividadeChegaAoEnderecoDeTeste() throws Exception {
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		// The client's e-mail contact is marked valid, and the helper returns its CNPJ, which is
		// what sendVencimento takes.
		String cnpj = clienteComVencimento(eu, "cliente" + System.nanoTime() + "@empresa.example");
		String assunto = "Aviso " + System.nanoTime();
		EmailAtividade ea = atividade(eu, assunto);
		String teste = "teste" + System.nanoTime() + "@neosales.example";

		// The last argument is the address the test send goes to, not the client's own address.
		atividadeService.sendVencimento(eu, ea, cnpj, teste);
		// The send must leave the activity's subject as it was set.
		assertEquals(assunto, ea.getAssunto());

		// Polls the mail server for this recipient until a message carries the subject; the next
		// line then requires the "(Teste)" marker in the same result.
		waitUntil(() -> mails(teste).contains(ea.getAssunto()), 20);
		assertTrue(mails(teste).contains("(Teste)"));
		// Exactly one successful log row is expected for the test address.
		waitUntil(() -> jdbc.queryForObject("select count(*) from email_log where destinatarios=? and sucesso=1", Integer.class,
				teste) == 1, 10);
	}

	@Test
	void envioDiarioPeloCronUsaOAssuntoDeCadaAtividade() throws Exception {
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		String cliente = "diario" + System.nanoTime() + "@empresa.example";
		clienteComVencimento(eu, cliente);
		EmailAtividade primeira = atividade(eu, "Primeira " + System.nanoTime());
		EmailAtividade segunda = atividade(eu, "Segunda " + System.nanoTime());

		MockHttpServletRequest r = AreaTestSupport.request("GET", "/cron-resource");
		r.addParameter("cron-job", "EMAIL_BOAS_VINDAS");
		r.addHeader("X-Appengine-Cron", "true");
		// The endpoint only reports that the job was accepted; delivery is checked afterwards.
		assertTrue(AreaTestSupport.call(filterMain, r).contains("\"success\":true"));

		// Both activities must reach the same client, each with its own subject; the 60 passed
		// here is the longest wait in the file.
		waitUntil(() -> mails(cliente).contains(segunda.getAssunto()) && mails(cliente).contains(primeira.getAssunto()), 60);
	}

	@Test
	void cronSemAutorizacaoERecusado() throws Exception {
		MockHttpServletRequest r = AreaTestSupport.request("GET", "/cron-resource");
		r.addParameter("cron-job", "EMAIL_BOAS_VINDAS");
		assertTrue(AreaTestSupport.call(filterMain, r).contains("Nao autorizado"));
	}

	@Test
	void erroDoProvedorFicaRegistradoComoFalha() throws Exception {
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		String assunto = "Falha " + System.nanoTime();
		// A recipient with no @ must make the provider refuse the send.
		sendMailService.sendNoReply(eu, Set.of("sem-arroba"), assunto, "<p>x</p>");
		waitUntil(() -> !jdbc.queryForList("select sucesso from email_log where assunto=?", Boolean.class, assunto).isEmpty(), 20);
		// The subject is unique, so queryForMap finds exactly one row once the poll above has seen
		// it.
		Map<String, Object> log = jdbc.queryForMap("select sucesso, erro from email_log where assunto=?", assunto);
		assertFalse((Boolean) log.get("sucesso"));
		// The stored error must include 422, and the assertion message shows the full error if it
		// does not.
		assertTrue(String.valueOf(log.get("erro")).contains("422"), String.valueOf(log.get("erro")));
	}

	private String clienteComVencimento(EstruturaUsuario eu, String email) {
		String cnpj = AreaTestSupport.cnpj();
		Cliente c = clienteService.getAndCreateCliente(eu, cnpj, "Cliente " + cnpj,
				new ClienteContato(TipoContatoEnum.EMAIL, email, ClienteContatoVerficadoEnum.VALIDO));
		ClienteVencimento cv = new ClienteVencimento();
		cv.setCliente(c);
		cv.setNome("Fatura " + cnpj);
		// The due day is today and the validity window runs from a month back to a month ahead, so
		// today's daily run includes this client.
		cv.setDia(LocalDate.now().getDayOfMonth());
		cv.setApartir(LocalDate.now().minusMonths(1));
		cv.setAte(LocalDate.now().plusMonths(1));
		vencimentoService.saveAll(List.of(cv));
		return cnpj;
	}

	private EmailAtividade atividade(EstruturaUsuario eu, String assunto) {
		EmailAtividade ea = new EmailAtividade();
		ea.setEstruturaUsuario(eu);
		ea.setTipo(EmailAtividadeTipoEnum.CLIENTES);
		ea.setPedidoEtapaIds("");
		ea.setAtivo(true);
		ea.setAssunto(assunto);
		ea.setMensagem("");
		// The HTML body uses the placeholders #nomeCliente, #identificador and #dia-vencimento,
		// which the sender fills per client.
		ea.setMensagemHtml("Olá #nomeCliente, sua fatura #identificador vence dia #dia-vencimento");
		ea.setHashImages("");
		ea = atividadeRepository.save(ea);
		criadas.add(ea);
		return ea;
	}

	private static String mails(String to) {
		try {
			// Checked exceptions are wrapped so that this helper can be called inside the
			// waitUntil lambdas.
			return http(MAIL + "/mails.json?to=" + URLEncoder.encode(to, StandardCharsets.UTF_8), null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
