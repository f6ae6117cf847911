/*
 * Checks the rules the activity features rely on. The TAG_CHANGE and NEO_TIMEDIFF SQL functions
 * are called directly. Batch tag changes go through PedidoService.alterarTags. Other tests cover
 * the automatic OUTROS tag category, attachment storage, stage edits seen by
 * /pedido-etapa-integration, and a stage move that also moves a linked negotiation. Services set
 * up the data, JdbcTemplate updates force edge cases such as NULL tags or old timestamps, and SQL
 * reads the results back. Tag batches complete asynchronously, so the alterarTags helper polls
 * until the last activity given shows the expected tags.
 */
package br.com.quabedex.app.features.pedido;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.AtividadeTagsActionEnum;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAnexo;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.repository.PedidoAnexoRepository;
import br.com.quabedex.app.features.pedido.service.PedidoAnexoService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.storage.StorageUtil;

import java.io.ByteArrayInputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the activity jobs rest on: batch tags (job 3) through the TAG_CHANGE function, the
 * NEO_TIMEDIFF function, the OUTROS tag category (job 22), attachments (job 13), stage edits
 * reaching the stage export API (jobs 20 and 30).
 */
class PedidoRegrasTest extends KaribuTest {

	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private PedidoTagsService pedidoTagsService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private PedidoOrigemService pedidoOrigemService;
	@Autowired
	private PedidoAnexoService pedidoAnexoService;
	@Autowired
	private PedidoAnexoRepository pedidoAnexoRepository;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private FilterMain filterMain;
	@Autowired
	private JdbcTemplate jdbc;

	private EstruturaUsuario master() {
		return estruturaUsuarioService.getById(1L);
	}

	/**
	 * Reads the raw column, so NULL comes back as null and stays distinct from an empty string.
	 */
	private String tags(Pedido p) {
		return jdbc.queryForObject("select tags from pedido where id=?", String.class, p.getId());
	}

	/**
	 * Wraps each activity in a DTO that holds only id and number; a null tag sends no PedidoTags,
	 * as LIMPAR does. Only the last activity is awaited, and the others are read afterwards
	 * without waiting.
	 */
	private void alterarTags(AtividadeTagsActionEnum acao, String tag, String esperado, Pedido... pedidos) throws Exception {
		List<ProducaoPedidoDTO> lista = new java.util.ArrayList<>();
		for (Pedido p : pedidos) {
			ProducaoPedidoDTO d = new ProducaoPedidoDTO();
			d.setId(p.getId());
			d.setNumeroPedido(p.getNumero());
			lista.add(d);
		}
		PedidoTags pt = null;
		if (tag != null) {
			pt = new PedidoTags();
			pt.setTag(tag);
		}
		pedidoService.alterarTags(acao, master(), lista, PedidoTipoEnum.COMERCIAL, pt, false, false);
		PedidoTestData.await(() -> esperado.equals(tags(pedidos[pedidos.length - 1])));
	}

	@Test
	void batchTagsInsertExcludeOverwriteAndClear() throws Exception {
		// The unique suffix makes #x new, so the movement-log count below matches only this run.
		String s = "" + System.nanoTime();
		String x = "#x" + s;
		Pedido comTag = PedidoTestData.pedido(pedidoService, clienteService, master(), null, "#a");
		Pedido semTag = PedidoTestData.pedido(pedidoService, clienteService, master(), null, "");
		Pedido jaTem = PedidoTestData.pedido(pedidoService, clienteService, master(), null, x + ",#b");
		Pedido nulo = PedidoTestData.pedido(pedidoService, clienteService, master(), null, "");
		// Forces SQL NULL, so this activity covers the NULL case while semTag covers the empty
		// string.
		jdbc.update("update pedido set tags=null where id=?", nulo.getId());

		// nulo is last, so the wait ends when the NULL case has received x.
		alterarTags(AtividadeTagsActionEnum.INSERIR, x, x, jaTem, comTag, semTag, nulo);
		assertEquals("#a," + x, tags(comTag));
		assertEquals(x, tags(semTag));
		assertEquals(x + ",#b", tags(jaTem), "a tag already held is not added twice");
		assertEquals(x, tags(nulo), "an activity without tags (NULL) gets the tag");

		// "#a," plus x with x removed leaves "#a".
		alterarTags(AtividadeTagsActionEnum.EXCLUIR, x, "#a", comTag);
		alterarTags(AtividadeTagsActionEnum.EXCLUIR, x, "#b", jaTem);
		alterarTags(AtividadeTagsActionEnum.SOBREPOR, "#s" + s, "#s" + s, comTag);
		// LIMPAR needs no tag, so null is passed and "" is expected.
		alterarTags(AtividadeTagsActionEnum.LIMPAR, null, "", jaTem);
		assertEquals("#s" + s, tags(comTag));
		assertEquals("", tags(jaTem));
		// Exactly one movement row for comTag describes the INSERIR of x.
		assertEquals(1, jdbc.queryForObject("select count(*) from pedido_movimentacao where pedido_id=? and descricao like ?",
				Integer.class, comTag.getId(), "%Tags " + x + " ação (INSERIR)%"));
	}

	@Test
	void tagChangeAndTimediffFunctions() {
		String sql = "select TAG_CHANGE(?,?,?)";
		// "#a, #b," plus "#b,#c" gives "#a,#b,#c": the space is trimmed, the empty entry after the
		// trailing comma is dropped, and #b is not repeated.
		assertEquals("#a,#b,#c", jdbc.queryForObject(sql, String.class, "#a, #b,", "#b,#c", "INSERIR"));
		assertEquals("#c", jdbc.queryForObject(sql, String.class, null, "#c", "INSERIR"));
		// Removes only the whole tag #a; #ab survives even though it starts with #a.
		assertEquals("#b,#ab", jdbc.queryForObject(sql, String.class, "#a,#b,#ab", "#a", "EXCLUIR"));
		// A NULL list with nothing to remove gives "", not NULL.
		assertEquals("", jdbc.queryForObject(sql, String.class, null, "#a", "EXCLUIR"));
		assertEquals("#z", jdbc.queryForObject(sql, String.class, "#a", "#z", "SOBREPOR"));
		// SOBREPOR with a NULL new list empties the tags.
		assertEquals("", jdbc.queryForObject(sql, String.class, "#a", null, "SOBREPOR"));
		assertEquals("", jdbc.queryForObject(sql, String.class, "#a,#b", null, "LIMPAR"));

		sql = "select NEO_TIMEDIFF(?,?)";
		// 42 days plus 1:02:03 give 42×24+1 = 1009 hours, so hours are not wrapped at 24.
		assertEquals("1009:02:03", jdbc.queryForObject(sql, String.class, "2026-01-01 00:00:00", "2026-02-12 01:02:03"));
		// An end before the start gives a negative result with a leading minus.
		assertEquals("-00:00:05", jdbc.queryForObject(sql, String.class, "2026-01-01 00:00:05", "2026-01-01 00:00:00"));
		assertNull(jdbc.queryForObject(sql, String.class, null, "2026-01-01 00:00:00"));
	}

	@Test
	void newTagsGoToTheSingleOutrosCategory() {
		String s = "" + System.nanoTime();
		pedidoTagsService.saveTags("#o1" + s, PedidoTipoEnum.COMERCIAL, master());
		pedidoTagsService.saveTags("#o2" + s + ",#o3" + s, PedidoTipoEnum.COMERCIAL, master());
		// In LIKE, '_' matches one character, so "#o_" plus the suffix matches #o1, #o2 and #o3;
		// all of them must be in the OUTROS category.
		assertEquals(List.of("OUTROS"), jdbc.queryForList(
				"select distinct c.nome from pedido_tags t join pedido_tags_categoria c on c.id=t.pedido_tags_categoria_id where t.tag like ?",
				String.class, "#o_" + s));
		// Two saveTags calls still leave one OUTROS category in estrutura 1, compared
		// case-insensitively.
		assertEquals(1, jdbc.queryForObject(
				"select count(*) from pedido_tags_categoria where estrutura_id=1 and upper(nome)='OUTROS'", Integer.class));
	}

	@Test
	void attachmentIsStoredAndDeletedUnderTheSameKey() throws Exception {
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master(), null, "");
		// Stores a short byte stream under the name a.pdf, which is used to look the attachment up
		// below.
		pedidoAnexoService.save(p, master(), new ByteArrayInputStream("%PDF-1.4 teste".getBytes()), "a.pdf");
		PedidoAnexo pa = pedidoAnexoService.getAnexoByPedidoAndNome(p, "a.pdf").get(0);
		// The storage key is the file hash plus the ".pdf" extension.
		String chave = pa.getHashArquivo() + ".pdf";
		assertTrue(StorageUtil.haveObject(chave));

		// After the delete, the stored object, the row and the log entry are all checked.
		pedidoAnexoService.delete(pa, master(), true);
		assertFalse(StorageUtil.haveObject(chave), "the stored file is deleted");
		assertTrue(pedidoAnexoRepository.findById(pa.getId()).isEmpty());
		assertEquals(1, jdbc.queryForObject("select count(*) from pedido_log where pedido_id=? and alteracoes like '%Exclusão anexo: a.pdf%'",
				Integer.class, p.getId()));
	}

	@Test
	void editedStageReachesTheStageExportApi() throws Exception {
		PedidoEtapa pe = pedidoEtapaService.getAndCreate(master().getEstrutura(), "API " + System.nanoTime(),
				pedidoOrigemService.getOrigemAtividade(master().getEstrutura()), PedidoTipoEnum.COMERCIAL);
		// Backdates the update time, so the stage falls before desde and is not exported yet.
		jdbc.update("update pedido_etapa set data_hora_atualizacao='2000-01-01 00:00:00' where id=?", pe.getId());
		String desde = LocalDateTime.now().minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		String body = "{\"tokenEstrutura\":\"token-integracao-acme\",\"dataHoraUltimaCarga\":\"" + desde + "\"}";
		assertFalse(idsDaApi(body).contains(pe.getId()));

		// Reloaded before editing; the save must move the update time past desde for the stage to
		// be exported.
		pe = pedidoEtapaService.getById(pe.getId());
		pe.setSlaHoras(5);
		pedidoEtapaService.save(pe);
		assertTrue(idsDaApi(body).contains(pe.getId()), "the edited stage is exported");

		// A wrong tokenEstrutura must give the error text "Token Estrutura Inválido".
		String erro = PedidoTestData.send(filterMain, "POST", "/pedido-etapa-integration", null,
				"{\"tokenEstrutura\":\"errado\",\"dataHoraUltimaCarga\":\"" + desde + "\"}").getContentAsString();
		assertEquals("Token Estrutura Inválido", new JSONObject(erro).getString("erro"));
	}

	@Test
	void theHelpPageBodyReachesTheStageExportApi() throws Exception {
		// A call with no body returns a help page; the text between <pre> and </pre> is used as
		// the request, and +5 skips the five characters of "<pre>".
		String ajuda = PedidoTestData.send(filterMain, "POST", "/pedido-etapa-integration", null, null).getContentAsString();
		String corpo = ajuda.substring(ajuda.indexOf("<pre>") + 5, ajuda.indexOf("</pre>"))
				.replace("SOLICITE_SEU_TOKEN_AO_SUPORTE", "token-integracao-acme");
		String resposta = PedidoTestData.send(filterMain, "POST", "/pedido-etapa-integration", null, corpo).getContentAsString();
		// Success is shown by a JSON array; the full reply is the failure message.
		assertTrue(resposta.startsWith("["), resposta);
	}

	@Test
	void singleStageMoveSyncsTheNegotiationToTheNewStage() {
		PedidoEtapa neg = pedidoEtapaService.getAndCreate(master().getEstrutura(), "Neg " + System.nanoTime(),
				pedidoOrigemService.getOrigemAtividade(master().getEstrutura()), PedidoTipoEnum.COMERCIAL);
		// Only this stage is marked sincronizavel, which is the stage the negotiation starts in.
		neg.setSincronizavel(true);
		neg = pedidoEtapaService.save(neg);
		PedidoEtapa nova = pedidoEtapaService.getAndCreate(master().getEstrutura(), "Nova " + System.nanoTime(),
				pedidoOrigemService.getOrigemAtividade(master().getEstrutura()), PedidoTipoEnum.COMERCIAL);
		Pedido negociacao = PedidoTestData.pedido(pedidoService, clienteService, master(), neg, "");
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master(), null, "");
		// Links p to the negotiation through numero_pedido_origem, and backdates its last-move
		// time so the update can be seen.
		jdbc.update("update pedido set numero_pedido_origem=?, data_hora_ultima_mov='2000-01-01 00:00:00' where id=?",
				negociacao.getNumero(), p.getId());

		pedidoService.alterarEtapaPedido(p.getId(), nova, master());

		// The negotiation must now be in a stage with the new stage's name; it is compared by
		// name, not by id.
		assertEquals(nova.getNome(), jdbc.queryForObject("select pe.nome from pedido p join pedido_etapa pe on pe.id=p.pedido_etapa_id where p.id=?",
				String.class, negociacao.getId()));
		assertEquals(nova.getId(), jdbc.queryForObject("select pedido_etapa_id from pedido where id=?", Long.class, p.getId()));
		assertTrue(jdbc.queryForObject("select data_hora_ultima_mov > '2000-01-01 00:00:00' from pedido where id=?", Boolean.class, p.getId()),
				"the move time is kept");
	}

	/**
	 * Posts the body and collects each element's id; a reply that is not a JSON array throws
	 * JSONException.
	 */
	private List<Long> idsDaApi(String body) throws Exception {
		String out = PedidoTestData.send(filterMain, "POST", "/pedido-etapa-integration", null, body).getContentAsString();
		JSONArray arr = new JSONArray(out);
		List<Long> ids = new java.util.ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			ids.add(arr.getJSONObject(i).getLong("id"));
		}
		return ids;
	}

	/**
	 * queryForMap throws IncorrectResultSizeDataAccessException unless the CNPJ matches exactly
	 * one activity.
	 */
	static Map<String, Object> pedidoDoCliente(JdbcTemplate jdbc, String cnpj) {
		return jdbc.queryForMap("select p.id, p.tags, p.estrutura_usuario_id, p.complementos from pedido p join cliente c on c.id=p.cliente_id where c.cpf_cnpj=?", cnpj);
	}
}
