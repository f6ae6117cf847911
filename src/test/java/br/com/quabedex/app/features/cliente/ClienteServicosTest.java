/*
 * Exercises the client services against the database and the running Spring context, acting as the
 * master user logged in before each test. Outside-facing endpoints are reached by passing mock
 * servlet requests through the main filter, so no server is needed, and replies are read back as
 * text or JSON. The other tests call the services directly, except the trigger, which is set up by
 * clicking through its screen and then fired through the cron endpoint. Results are checked
 * straight in the tables with JdbcTemplate. Each client gets a random valid CNPJ and each tag a
 * nanoTime suffix, so rows left by other tests cannot match.
 */
package br.com.quabedex.app.features.cliente;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteAnexo;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavel;
import br.com.quabedex.app.features.cliente.model.ClienteTrigger;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteAnexoService;
import br.com.quabedex.app.features.cliente.service.ClienteIntegration;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteTriggerService;
import br.com.quabedex.app.features.cliente.view.ClienteTriggerView;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.cliente.model.ClienteTag;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.storage.StorageUtil;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static br.com.quabedex.app.features.cliente.ClienteTests.CTX;
import static br.com.quabedex.app.features.cliente.ClienteTests.cnpj;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client jobs other areas and outside callers reach: the responsáveis API, find-or-create by
 * document, caller-ID lookup, the do-not-disturb check, the trigger cron and the estrutura
 * deletion cleanup, and the trigger set up on its screen and run by the cron (jobs 20, 21, 27-31).
 */
class ClienteServicosTest extends KaribuTest {

	@Autowired
	private ClienteService clienteService;
	@Autowired
	private ClienteAnexoService clienteAnexoService;
	@Autowired
	private ClienteTriggerService clienteTriggerService;
	@Autowired
	private PedidoService pedidoService;
	/**
	 * Called directly with mock request, response and chain objects, so endpoints run without a
	 * servlet container.
	 */
	@Autowired
	private FilterMain filterMain;
	@Autowired
	private ClienteIntegration clienteIntegration;
	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * The logged-in master's user, set before each test and passed to every save so the rows
	 * belong to that user's structure.
	 */
	private EstruturaUsuario eu;

	@BeforeEach
	void entrar() {
		// Must come first: CTX only yields the user after the login.
		loginMaster();
		eu = CTX.getEu();
	}

	@Test
	void apiDeResponsaveisRespondeComOsLoginsRecusaTokenEDocumentoDesconhecido() throws Exception {
		String doc = cnpj();
		Cliente c = novo(doc, Set.of());
		// A responsável is added before the save, so the endpoint has a login to list.
		c.getClienteResponsavel().add(new ClienteResponsavel(c, eu));
		clienteService.salvar(c, eu);

		// The expected name is the one novo saved, and the only responsável is the master, so it
		// sits at index 0.
		JSONObject ok = new JSONObject(get("/cliente-integracao/responsaveis", Map.of("token", "token-integracao-acme", "cpfCnpj", doc)));
		assertTrue(ok.getBoolean("success"));
		assertEquals("EMPRESA " + doc, ok.getString("nome"));
		assertEquals(MASTER_LOGIN, ok.getJSONArray("responsavel").getJSONObject(0).getString("login"));

		// A fresh random CNPJ has no client, so the reply is success=false rather than an error.
		JSONObject nao = new JSONObject(get("/cliente-integracao/responsaveis", Map.of("token", "token-integracao-acme", "cpfCnpj", cnpj())));
		assertFalse(nao.getBoolean("success"));
		// A wrong token gets the bare text FORBIDEN instead of JSON, so the body is compared as a
		// string.
		assertEquals("FORBIDEN", get("/cliente-integracao/responsaveis", Map.of("token", "errado", "cpfCnpj", doc)));
	}

	@Test
	void paginaDeAjudaDaApiDeResponsaveisEmUtf8() throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		clienteIntegration.integracao(new MockHttpServletRequest(), res);
		assertTrue(res.getContentAsString().contains("Integração Clientes"), res.getContentAsString());
	}

	@Test
	void achaOuCriaPeloDocumentoUsaOCadastroDaReceitaEJuntaContatos() {
		String doc = cnpj();
		// Builds the masked form, for example 11222333000181 becomes 11.222.333/0001-81, so the
		// service must strip the mask before it stores or matches the document.
		String formatado = doc.substring(0, 2) + "." + doc.substring(2, 5) + "." + doc.substring(5, 8) + "/" + doc.substring(8, 12) + "-" + doc.substring(12);
		// The name, an email with spaces and capitals, and an IE are all given, and the checks
		// below show what the service keeps of each.
		Cliente c = clienteService.getAndCreateCliente(eu, formatado, "SEM NOME", Set.of(new ClienteContato(TipoContatoEnum.EMAIL, " Novo@X.COM ")), "IE1");
		assertEquals(doc, c.getCpfCnpj());
		// Either outcome is accepted: a name holding the document's first 8 digits, or one
		// starting with EMPRESA. Either way it is not the SEM NOME passed in.
		assertTrue(c.getNome().contains(doc.substring(0, 8)) || c.getNome().startsWith("EMPRESA"), c.getNome());

		// The second call uses the bare digits, an empty name and a phone. It must find the same
		// row instead of inserting a second one.
		Cliente d = clienteService.getAndCreateCliente(eu, doc, "", new ClienteContato(TipoContatoEnum.TELEFONE, "(11) 98765-4321"));
		assertEquals(c.getId(), d.getId());
		// Exactly one row for the document in structure 1 shows that the two calls did not create
		// a duplicate.
		assertEquals(1, jdbc.queryForObject("select count(*) from cliente where cpf_cnpj=? and estrutura_id=1", Integer.class, doc));
		Set<String> valores = new HashSet<>(jdbc.queryForList("select valor from cliente_contato where cliente_id=?", String.class, c.getId()));
		// The contacts of both calls end up on the one client, normalised: the email trimmed and
		// lowercased, the phone reduced to its 11 digits.
		assertTrue(valores.containsAll(Set.of("novo@x.com", "11987654321")), valores.toString());
		// The IE1 passed on creation is not stored; the column holds an empty string.
		assertEquals("", jdbc.queryForObject("select inscricao_estadual from cliente where id=?", String.class, c.getId()));
	}

	@Test
	void identificacaoDeChamadaEChecagemNaoPerturbeNoSalvar() {
		String numero = ClienteTests.celular();
		String bloqueado = ClienteTests.celular();
		// The number is inserted before the client is saved, so the check made during salvar can
		// see it.
		jdbc.update("insert into nao_perturbe (numero, data_atualizacao) values (?, curdate())", bloqueado);
		String doc = cnpj();
		novo(doc, Set.of(new ClienteContato(TipoContatoEnum.TELEFONE, numero), new ClienteContato(TipoContatoEnum.TELEFONE, bloqueado)));

		assertEquals(doc, clienteService.getByTelefone(numero).getCpfCnpj());
		// Twelve digits match no saved number, so the lookup returns null instead of failing.
		assertNull(clienteService.getByTelefone("11900000000" + "1"));
		assertEquals("NAO_PERTURBE", jdbc.queryForObject("select verificado from cliente_contato where valor=?", String.class, bloqueado));
		assertEquals("NAO_VERIFICADO", jdbc.queryForObject("select verificado from cliente_contato where valor=?", String.class, numero));
	}

	@Test
	void cronDeGatilhoCriaAtividadeParaClienteSemContatoHaDiasNaEstruturaDoGatilho() throws Exception {
		// The nanoTime suffix makes the tag unique, so only the two clients below carry it and the
		// counts cannot include other tests' clients.
		String tag = "gat" + System.nanoTime();
		Cliente velho = novoComTag(cnpj(), tag);
		Cliente recente = novoComTag(cnpj(), tag);
		// With the trigger's 30 days, the 40-day-old order qualifies and the 2-day-old one does
		// not.
		pedido(velho, LocalDateTime.now().minusDays(40));
		pedido(recente, LocalDateTime.now().minusDays(2));
		UI.getCurrent().navigate(ClienteTriggerView.class);
		_click(ClienteTests.button("Adicionar registro"));
		_setValue(_get(TextField.class, s -> s.withLabel("Nome Gatilho")), "G" + tag);
		_setValue(_get(Checkbox.class, s -> s.withLabel("Ativo")), true);
		@SuppressWarnings("unchecked")
		MultiSelectComboBox<ClienteTag> tags = _get(MultiSelectComboBox.class, s -> s.withLabel("Selecionar Clientes com as Tags"));
		// Selects every offered tag containing the unique string, which in practice is the one tag
		// of the two clients above.
		tags.setValue(tags.getListDataView().getItems().filter(x -> x.getTag().contains(tag)).toList());
		_setValue(_get(NumberField.class, s -> s.withLabel("Dias")), 30d);
		_click(_get(Button.class, s -> s.withText("Simular")));
		// The simulation must count just 1 client: of the two tagged ones, only the 40-day client
		// is past 30 days.
		assertTrue(_find(Div.class).stream().anyMatch(d -> String.valueOf(d.getElement().getProperty("innerHTML")).contains("1 Clientes Nessas condições")));
		_click(_get(Button.class, s -> s.withText("Salvar")));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// The saved trigger is read back by its unique name so the finally block can switch it
		// off.
		ClienteTrigger t = clienteTriggerService.getByEstrutura(eu.getEstrutura()).stream()
				.filter(x -> x.getNome().equals("G" + tag)).findFirst().orElseThrow();
		// The finally block deactivates the trigger even if an assertion fails, so later cron runs
		// in other tests do not fire it again.
		try {
			MockHttpServletRequest req = request("/cron-resource", Map.of("cron-job", "CLIENTE_TRIGGER"));
			// The request carries the cron header as the scheduler would send it.
			req.addHeader("X-Appengine-Cron", "true");
			MockHttpServletResponse res = new MockHttpServletResponse();
			filterMain.doFilter(req, res, new MockFilterChain());
			assertTrue(new JSONObject(res.getContentAsString()).getBoolean("success"), res.getContentAsString());
			// The trailing % in the bound value makes LIKE match any complementos starting with
			// the trigger's text.
			String sql = "select count(*) from pedido where cliente_id=? and complementos like ?";
			assertEquals(1, jdbc.queryForObject(sql, Integer.class, velho.getId(), "Atividade criada pelo gatilho G" + tag + "%"));
			assertEquals(0, jdbc.queryForObject(sql, Integer.class, recente.getId(), "Atividade criada pelo gatilho G" + tag + "%"));
		} finally {
			t.setAtivo(false);
			clienteTriggerService.save(t, eu);
		}
	}

	@Test
	void exclusaoDoClienteApagaLinhaAnexosNoStorageELogs() throws Exception {
		Cliente c = novo(cnpj(), Set.of());
		String hash = UUID.randomUUID().toString();
		// The storage object is named after the attachment's hash plus the .txt extension of the
		// file name, and that is the name checked after the delete.
		StorageUtil.uploadObjectByteArray(hash + ".txt", "anexo".getBytes(StandardCharsets.UTF_8));
		ClienteAnexo a = new ClienteAnexo();
		a.setCliente(c);
		a.setEstruturaUsuario(eu);
		a.setDataHora(LocalDateTime.now());
		a.setHashArquivo(hash);
		a.setNomeArquivo("a.txt");
		clienteAnexoService.save(a);

		// The client is reloaded by id before the delete rather than passing the instance novo
		// returned.
		clienteService.delete(clienteService.getById(c.getId()), true);
		assertEquals(0, jdbc.queryForObject("select count(*) from cliente where id=?", Integer.class, c.getId()));
		assertEquals(0, jdbc.queryForObject("select count(*) from cliente_anexo where cliente_id=?", Integer.class, c.getId()));
		assertEquals(0, jdbc.queryForObject("select count(*) from cliente_log where cliente_id=?", Integer.class, c.getId()));
		assertFalse(StorageUtil.haveObject(hash + ".txt"));
	}

	/**
	 * Saves a commercial order, then sets its update time through SQL to the given moment, so a
	 * test can make an order look any number of days old.
	 */
	private Pedido pedido(Cliente c, LocalDateTime quando) {
		Pedido p = new Pedido();
		p.setCliente(c);
		p.setEstruturaUsuario(eu);
		p.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
		p.setTags("");
		p = pedidoService.salvar(p);
		jdbc.update("update pedido set data_hora_atualizacao=? where id=?", quando, p.getId());
		return p;
	}

	/**
	 * Runs a GET through the filter and returns the response body as text.
	 */
	private String get(String uri, Map<String, String> params) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		filterMain.doFilter(request(uri, params), res, new MockFilterChain());
		return res.getContentAsString();
	}

	/**
	 * A GET to localhost:8080 with each map entry added as one request parameter.
	 */
	private MockHttpServletRequest request(String uri, Map<String, String> params) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
		req.addHeader("Host", "localhost:8080");
		req.setServerName("localhost");
		req.setServerPort(8080);
		params.forEach(req::addParameter);
		return req;
	}

	/**
	 * The contacts are copied into a HashSet, because callers pass Set.of, which cannot be
	 * modified.
	 */
	private Cliente novo(String doc, Set<ClienteContato> contatos) {
		Cliente c = new Cliente();
		c.setCpfCnpj(doc);
		c.setNome("EMPRESA " + doc);
		c.setTags("");
		return clienteService.salvar(c, eu, new HashSet<>(contatos));
	}

	/**
	 * Saves a client with the given tag string and no contacts.
	 */
	private Cliente novoComTag(String doc, String tag) {
		Cliente c = new Cliente();
		c.setCpfCnpj(doc);
		c.setNome("EMPRESA " + doc);
		c.setTags(tag);
		return clienteService.salvar(c, eu);
	}
}
