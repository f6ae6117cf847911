/*
 * Tests the company base services against an HTTP service whose address comes from RECEITAWS_URL
 * or falls back to a local port. AreaTestSupport.http sends a JSON body to a CNPJ's URL before a
 * lookup, and the test then expects that body's fields to show up. Generated CNPJs keep the
 * records of each test apart. Results are checked through the services and with JdbcTemplate.
 * waitUntil covers the view registration, which does not appear at once.
 */
package br.com.quabedex.app.features.mailing;

import static br.com.quabedex.app.features.marketing.AreaTestSupport.http;
import static br.com.quabedex.app.features.marketing.AreaTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.projection.MailingLimited;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilter;
import br.com.quabedex.app.features.mailing.repository.filter.MailingFilterViewEnum;
import br.com.quabedex.app.features.mailing.service.MailingReceitaService;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.marketing.AreaTestSupport;
import br.com.quabedex.app.features.shared.exception.BusinessException;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The company base: CNPJ lookup in the Receita stand-in and the merge of a later lookup (job 26),
 * search and mark viewed (jobs 24-25), forced sync updating the client's contacts (job 27).
 */
class MailingTest extends KaribuTest {

	private static final String RECEITA = System.getenv().getOrDefault("RECEITAWS_URL", "http://localhost:8099/v1");

	@Autowired
	private MailingService mailingService;
	@Autowired
	private MailingReceitaService receitaService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void buscarCnpjGravaDaReceitaENovaBuscaMesclaMantendoId() throws Exception {
		String cnpj = AreaTestSupport.cnpj();
		// The first lookup stores the company together with its activity and partner child rows.
		Mailing primeiro = mailingService.buscarCnpj(cnpj);
		assertEquals("EMPRESA " + cnpj, primeiro.getNome());
		// The child counts are kept to show later that a second lookup replaces the children
		// rather than appending.
		int atividades = count("mailing_atividade", primeiro.getId());
		int socios = count("mailing_socio", primeiro.getId());
		assertTrue(atividades > 0 && socios > 0, "children stored");

		http(RECEITA + "/cnpj/" + cnpj, new JSONObject().put("nome", "RENOMEADA " + cnpj).toString());
		// The second lookup, with flags false and true, must merge the new name into the stored
		// record.
		Mailing segundo = mailingService.buscarCnpj(cnpj, false, true);

		// The id is unchanged, so the record was merged and no new row was made.
		assertEquals(primeiro.getId(), segundo.getId());
		assertEquals("RENOMEADA " + cnpj, mailingService.justGet(cnpj).getNome());
		assertEquals(atividades, count("mailing_atividade", primeiro.getId()), "children replaced, not added");
		assertEquals(socios, count("mailing_socio", primeiro.getId()));
	}

	@Test
	void pesquisaPorCnpjEMarcaVisualizado() throws Exception {
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		String cnpj = AreaTestSupport.cnpj();
		Mailing m = mailingService.buscarCnpj(cnpj);
		// The filter is initialized, then narrowed by the CNPJ and the record's state so exactly
		// one row matches.
		MailingFilter filtro = new MailingFilter().initialize();
		filtro.setDocsFilters(List.of(cnpj));
		filtro.setEstado(m.getEstado());
		assertEquals(1L, mailingService.count(filtro, eu));
		List<MailingLimited> achados = mailingService.filter(filtro, eu, PageRequest.of(0, 10));
		assertEquals(1, achados.size());
		assertEquals(m.getId(), achados.get(0).getId());

		filtro.setSelectedView(MailingFilterViewEnum.SOMENTE_NAO_VISUALIZADOS);
		// Before any view is registered, the record counts as not viewed.
		assertEquals(1L, mailingService.count(filtro, eu));
		mailingService.registerMailingView(achados, eu);
		// The view registered for the list is polled for with waitUntil until a single row exists.
		waitUntil(() -> jdbc.queryForObject("select count(*) from mailing_view where mailing_id=? and estrutura_usuario_id=1",
				Integer.class, m.getId()) == 1, 20);
		assertEquals(0L, mailingService.count(filtro, eu));
		filtro.setSelectedView(MailingFilterViewEnum.SOMENTE_VISUALIZADOS);
		assertEquals(1L, mailingService.count(filtro, eu));

		// opening the record again keeps one row per user
		mailingService.registerMailingView(m, eu);
		assertEquals(1, jdbc.queryForObject("select count(*) from mailing_view where mailing_id=? and estrutura_usuario_id=1",
				Integer.class, m.getId()));
	}

	@Test
	void forcarReceitaAtualizaOClienteComTelefoneEEmail() throws Exception {
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		String cnpj = AreaTestSupport.cnpj();
		// The nanoTime in the address lets the last assertion find this contact alone.
		String email = "contato" + System.nanoTime() + "@empresa.example";
		http(RECEITA + "/cnpj/" + cnpj, new JSONObject().put("nome", "SINCRONIA " + cnpj).put("telefone", "(11) 3333-4444")
				.put("email", email).toString());

		Mailing m = receitaService.forcarReceita(cnpj, eu);

		assertEquals("SINCRONIA " + cnpj, m.getNome());
		// The client of estrutura 1 with this CNPJ must get both an EMAIL and a TELEFONE contact.
		List<String> contatos = jdbc.queryForList("select cc.tipo from cliente_contato cc join cliente c on c.id=cc.cliente_id "
				+ "where c.cpf_cnpj=? and c.estrutura_id=1", String.class, cnpj);
		assertTrue(contatos.contains("EMAIL"), contatos.toString());
		assertTrue(contatos.contains("TELEFONE"), contatos.toString());
		assertFalse(jdbc.queryForList("select valor from cliente_contato where valor=?", String.class, email).isEmpty());
	}

	@Test
	void naoMasterSincronizaRegistroNuncaAtualizadoMasNaoRepeteEmSeteDias() throws Exception {
		long n = System.nanoTime();
		// Inserts a non-master user directly, with a login and e-mail made unique by nanoTime,
		// then links it to estrutura 1 with empty rules.
		jdbc.update("insert into usuario (confirmado, email, login, master, nome, perfil, sessao_unica, senha, tema, notificacao_na_view, "
				+ "data_cadastro, tags) values (1, ?, ?, 0, 'Vendedor', 'COMERCIAL', 0, 'x', 'DARK', 1, '2026-01-01', '')",
				"v" + n + "@example.com", "v" + n + "@acme");
		jdbc.update("insert into estrutura_usuario (ativo, rules, estrutura_id, usuario_id) select 1, '', 1, id from usuario where login=?",
				"v" + n + "@acme");
		EstruturaUsuario vendedor = estruturaUsuarioService.getById(jdbc.queryForObject(
				"select eu.id from estrutura_usuario eu join usuario u on u.id=eu.usuario_id where u.login=?", Long.class, "v" + n + "@acme"));
		String cnpj = AreaTestSupport.cnpj();
		Mailing m = mailingService.buscarCnpj(cnpj);
		// Clearing data_hora_atualizacao makes the record look never synced, which lets this
		// non-master force a sync.
		jdbc.update("update mailing set data_hora_atualizacao=null where id=?", m.getId());

		// The first forced sync succeeds and returns the same record.
		assertEquals(m.getId(), receitaService.forcarReceita(cnpj, vendedor).getId());
		// A second sync right after is refused, because the record was synced less than seven days
		// ago.
		BusinessException e = assertThrows(BusinessException.class, () -> receitaService.forcarReceita(cnpj, vendedor));
		assertTrue(e.getMessage().contains("Sincronizado menos de 7 dias"), e.getMessage());
	}

	private int count(String tabela, Long mailingId) {
		// Counts the child rows of one mailing in the named table.
		return jdbc.queryForObject("select count(*) from " + tabela + " where mailing_id=?", Integer.class, mailingId);
	}
}
