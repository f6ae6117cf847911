/*
 * Sends external requests straight into FilterMain with mock requests and reads the responses. It
 * covers the generic activity endpoint, the two lead endpoints and the cron resource, each with
 * its accepted and refused cases. Outcomes are checked through pedidoDoCliente and direct SQL. The
 * owner-change test creates two users and four activities, one of them in a locked stage. It hands
 * them to the service and waits for the asynchronous reassignment, then checks the alternation and
 * that the locked activity keeps its owner.
 */
package br.com.quabedex.app.features.pedido;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEncarteiramentoEnum;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioService;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Activities arriving from outside through FilterMain (jobs 27-29), the cron jobs of the area
 * (job 32) and the round-robin owner change (job 4).
 */
class IntegracoesTest extends KaribuTest {

	/**
	 * The token accepted by the integration endpoints. It is sent in the JSON body for
	 * /integracao-atividade and as a query parameter for the lead endpoints.
	 */
	private static final String TOKEN = "token-integracao-acme";

	@Autowired
	private FilterMain filterMain;
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private UsuarioService usuarioService;
	@Autowired
	private JdbcTemplate jdbc;

	private Map<String, Object> pedidoDoCliente(String cnpj) {
		return PedidoRegrasTest.pedidoDoCliente(jdbc, cnpj);
	}

	@Test
	void integracaoAtividadeCreatesTheActivityWithItsTags() throws Exception {
		String cnpj = PedidoTestData.cnpj();
		// "dados <b>" checks that the text is HTML-escaped. The empty phone and email lists are
		// still sent.
		String body = new JSONObject().put("token", TOKEN).put("cpfCnpj", cnpj).put("nomeCliente", "Cliente API")
				.put("dados", "dados <b>").put("tipo", "COMERCIAL").put("tags", List.of("#t1", "#t2"))
				.put("telefone", List.of()).put("email", List.of()).toString();
		String out = PedidoTestData.send(filterMain, "POST", "/integracao-atividade", null, body).getContentAsString();
		assertTrue(new JSONObject(out).getBoolean("success"), out);
		Map<String, Object> p = pedidoDoCliente(cnpj);
		// The tags list is stored joined by a comma, in the order given.
		assertEquals("#t1,#t2", p.get("tags"));
		assertEquals(1L, ((Number) p.get("estrutura_usuario_id")).longValue());
		assertTrue(p.get("complementos").toString().contains("dados &lt;b&gt;"));

		// The same body with only the token changed must be refused.
		out = PedidoTestData.send(filterMain, "POST", "/integracao-atividade", null,
				new JSONObject(body).put("token", "errado").toString()).getContentAsString();
		assertFalse(new JSONObject(out).getBoolean("success"));
		// An empty body gets an HTML page instead of JSON.
		assertTrue(PedidoTestData.send(filterMain, "POST", "/integracao-atividade", null, "").getContentAsString()
				.contains("<html"), "empty body answers the help page");
	}

	@Test
	void facebookAndRdstationLeadsCreateTaggedActivities() throws Exception {
		String cnpjFb = PedidoTestData.cnpj();
		// raw_x is an extra field, and the assertion below expects it to stay out of the
		// activity's text.
		String out = PedidoTestData.send(filterMain, "POST", "/facebook-integration", "token=" + TOKEN,
				"{\"cnpj_empresa\":\"" + cnpjFb + "\",\"campaign_name\":\"Verao\",\"raw_x\":\"y\"}").getContentAsString();
		assertTrue(new JSONObject(out).getBoolean("success"), out);
		Map<String, Object> fb = pedidoDoCliente(cnpjFb);
		// The fixed lead tag comes first, followed by the campaign name as a tag.
		assertEquals("#leadFacebook,#Verao", fb.get("tags"));
		assertFalse(fb.get("complementos").toString().contains("raw_x"));

		String cnpjRd = PedidoTestData.cnpj();
		out = PedidoTestData.send(filterMain, "POST", "/rdstation-integration", "token=" + TOKEN,
				"{\"cnpj\":\"" + cnpjRd + "\",\"email\":\"a@b.com\"}").getContentAsString();
		assertTrue(new JSONObject(out).getBoolean("success"), out);
		assertEquals("#rdStation", pedidoDoCliente(cnpjRd).get("tags"));

		// The refusal is the plain text FORBIDEN, trimmed before comparing.
		assertEquals("FORBIDEN", PedidoTestData.send(filterMain, "POST", "/rdstation-integration", "token=errado",
				"{\"cnpj\":\"" + cnpjRd + "\"}").getContentAsString().trim());
	}

	/**
	 * Builds a GET to /cron-resource with the job name as a parameter. The X-Appengine-Cron header
	 * is added only when autorizado is true. The chain lambda throws, so the test fails unless
	 * FilterMain answers the request itself.
	 */
	private String cron(String job, boolean autorizado) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/cron-resource");
		req.setServerName("localhost");
		req.setServerPort(8080);
		req.addHeader("Host", "localhost:8080");
		req.addParameter("cron-job", job);
		if (autorizado) {
			req.addHeader("X-Appengine-Cron", "true");
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		filterMain.doFilter(req, res, (a, b) -> {
			throw new AssertionError("not handled");
		});
		return res.getContentAsString();
	}

	@Test
	void cronRetornoFuturoBringsDueActivitiesBackToTheInitialStage() throws Exception {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		PedidoEtapa retorno = pedidoEtapaService.getEtapaRetornoFuturo(master.getEstrutura(), PedidoTipoEnum.COMERCIAL);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, retorno, "");
		// The return date is set to today, so the job treats the activity as due.
		jdbc.update("update pedido set data_retorno_futuro=? where id=?", LocalDate.now(), p.getId());

		// Without the cron header the job must report failure and leave the stage untouched.
		assertFalse(new JSONObject(cron("PEDIDO_RETORNO_FUTURO", false)).getBoolean("success"));
		assertEquals(retorno.getId(), jdbc.queryForObject("select pedido_etapa_id from pedido where id=?", Long.class, p.getId()));

		assertTrue(new JSONObject(cron("PEDIDO_RETORNO_FUTURO", true)).getBoolean("success"));
		// After the job, the activity is back in the initial stage, its return date is cleared and
		// lead_sistema records the source.
		Map<String, Object> row = jdbc.queryForMap("select pedido_etapa_id, data_retorno_futuro, lead_sistema from pedido where id=?", p.getId());
		assertEquals(pedidoEtapaService.getEtapaInicial(master.getEstrutura(), PedidoTipoEnum.COMERCIAL).getId(),
				((Number) row.get("pedido_etapa_id")).longValue());
		assertNull(row.get("data_retorno_futuro"));
		assertEquals("RETORNO_FUTURO", String.valueOf(row.get("lead_sistema")));
		assertEquals(1, jdbc.queryForObject("select count(*) from pedido_movimentacao where pedido_id=? and descricao like '%RETORNO FUTURO ALTERADO%'",
				Integer.class, p.getId()));
	}

	@Test
	void cronNotificacaoAtividadeAlertsTheOwnerOfDueNotifications() throws Exception {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, null, "");
		// Two pending notifications: one due a minute ago and one at midnight tomorrow.
		// withNano(0) drops fractions of a second from the time.
		jdbc.update("insert into pedido_notificacao (pedido_id, estrutura_usuario_id, data, hora, observacao, tipo, quem, notificada) values (?,?,?,?,?,?,?,0)",
				p.getId(), 1L, LocalDate.now(), LocalTime.now().minusMinutes(1).withNano(0), "ligar", "NOTIFICACAO", "PROPRIETARIO_PEDIDO");
		jdbc.update("insert into pedido_notificacao (pedido_id, estrutura_usuario_id, data, hora, observacao, tipo, quem, notificada) values (?,?,?,?,?,?,?,0)",
				p.getId(), 1L, LocalDate.now().plusDays(1), LocalTime.of(0, 0), "amanha", "NOTIFICACAO", "PROPRIETARIO_PEDIDO");

		assertTrue(new JSONObject(cron("NOTIFICACAO_ATIVIDADE", true)).getBoolean("success"));
		// Ordered by date, today's row comes first, so only the due one is marked notified.
		assertEquals(List.of(true, false), jdbc.queryForList(
				"select notificada from pedido_notificacao where pedido_id=? order by data", Boolean.class, p.getId()));
		assertEquals(1, jdbc.queryForObject("select count(*) from notificacoes where estrutura_usuario_id=1 and assunto=? and mensagem like '%ligar%'",
				Integer.class, "Alerta Atividade #" + p.getNumero()));
	}

	/**
	 * Creates an active commercial user in structure-user 1's structure. It returns that user's
	 * HierarquiaDTO from the active list, and orElseThrow fails if the new user is not listed.
	 */
	private HierarquiaDTO usuario(String s) {
		UsuarioDTO dto = new UsuarioDTO();
		dto.setNome("RR " + s);
		dto.setLogin("rr" + s);
		dto.setEmail("rr" + s + "@acme.example");
		dto.setPerfil(UsuarioPerfilEnum.COMERCIAL);
		dto.setAtivo(true);
		dto.setRules("");
		Long euId = usuarioService.saveAndCreate(dto, estruturaUsuarioService.getById(1L).getEstrutura()).getEstruturaUsuarioId();
		return estruturaUsuarioService.getAtivosByEstrutura(estruturaUsuarioService.getById(1L).getEstrutura()).stream()
				.filter(h -> h.getEstruturaUsuarioId().equals(euId)).findFirst().orElseThrow();
	}

	private Long dono(Pedido p) {
		return jdbc.queryForObject("select estrutura_usuario_id from pedido where id=?", Long.class, p.getId());
	}

	@Test
	void ownerChangeDealsActivitiesRoundRobinAndSkipsLockedStages() throws Exception {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		String s = "" + System.nanoTime();
		// LinkedHashSet keeps the two users in creation order for the service.
		Set<HierarquiaDTO> usuarios = new LinkedHashSet<>(List.of(usuario(s + "a"), usuario(s + "b")));
		// The locked stage takes its origin from a throwaway activity and is created for
		// COMERCIAL.
		PedidoEtapa travada = pedidoEtapaService.getAndCreate(master.getEstrutura(), "TRAVADA " + s,
				pedidoService.getById(PedidoTestData.pedido(pedidoService, clienteService, master, null, "").getId()).getPedidoOrigem(),
				PedidoTipoEnum.COMERCIAL);
		// editavel false is what makes this stage locked.
		travada.setEditavel(false);
		pedidoEtapaService.save(travada);
		List<Pedido> pedidos = new ArrayList<>();
		List<ProducaoPedidoDTO> lista = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// Only the fourth activity, at index 3, is placed in the locked stage.
			Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, i == 3 ? travada : null, "");
			pedidos.add(p);
			ProducaoPedidoDTO d = new ProducaoPedidoDTO();
			d.setId(p.getId());
			d.setNumeroPedido(p.getNumero());
			lista.add(d);
		}
		pedidoService.alterarUsuarioListaPedido(lista, usuarios, master, PedidoTipoEncarteiramentoEnum.PROPRIETARIO_PEDIDO, false);
		// Reassignment completes after the call returns, so the test waits until the third
		// activity no longer belongs to user 1.
		PedidoTestData.await(() -> !dono(pedidos.get(2)).equals(1L));

		Set<Long> ids = new java.util.HashSet<>();
		usuarios.forEach(h -> ids.add(h.getEstruturaUsuarioId()));
		assertTrue(ids.contains(dono(pedidos.get(0))) && ids.contains(dono(pedidos.get(1))));
		// With two users dealt in turn, activities 0 and 1 must differ and activity 2 goes back to
		// the same user as activity 0. For example, a, b, a.
		assertNotEquals(dono(pedidos.get(0)), dono(pedidos.get(1)), "consecutive activities go to different users");
		assertEquals(dono(pedidos.get(0)), dono(pedidos.get(2)));
		// The activity in the locked stage keeps owner 1.
		assertEquals(1L, dono(pedidos.get(3)), "an activity in a locked stage keeps its owner");
	}
}
