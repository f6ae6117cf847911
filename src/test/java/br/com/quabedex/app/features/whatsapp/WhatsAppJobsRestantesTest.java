/*
 * Covers chat actions and bulk operations end to end: creating an activity and changing the CNPJ
 * from the chat's option combo, listing earlier conversations, purging a contact from the
 * dashboard, closing atendimentos in bulk, importing contacts from a spreadsheet, claiming pool
 * atendimentos when the Kanban opens and moving atendimentos when an activity's owner changes.
 * Most tests build an open atendimento with atendimentoAberto, act through a screen or a service,
 * and then read the resulting rows with JdbcTemplate. Work that finishes in the background is
 * polled with aguardar before asserting. cnpj() and xlsx() build the input data the forms and the
 * upload need.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.importacao.ImportacaoColunas;
import br.com.quabedex.app.components.importacao.ImportacaoExcel;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppAtendimentoDTO;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMensagemService;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.kanbanpedidos.KanbanView;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEncarteiramentoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSetoresService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 7 (create activity), 8 (change CNPJ), 9 (previous conversations), 17 (purge), 22 (bulk close),
 * 23 (contact import), 31 (pool claim on opening the Kanban) and 34 (owner change follows to the atendimento).
 */
class WhatsAppJobsRestantesTest extends WhatsTestSupport {

	@Autowired
	private WhatsAppMensagemService mensagemService;
	@Autowired
	private WhatsAppSetoresService setoresService;
	@Autowired
	private WhatsAppAtendenteService atendenteService;
	@Autowired
	private PedidoService pedidoService;

	/**
	 * create(wa) loads the atendimento into the bean and adding it to the current UI lets the
	 * Karibu locators reach its components.
	 */
	private WhatsAppConversaView abrirChat(WhatsAppAtendimento wa) {
		WhatsAppConversaView chat = ctx.getBean(WhatsAppConversaView.class);
		chat.create(wa);
		UI.getCurrent().add(chat);
		return chat;
	}

	@SuppressWarnings("unchecked")
	private static void opcao(WhatsAppConversaView chat, String opcao) {
		// The chat's actions sit in a combo box with this placeholder; setting its value is what
		// triggers the chosen action, so the string must match an option exactly.
		_setValue(_get(chat, ComboBox.class, spec -> spec.withPlaceholder("Outras opcoes")), opcao);
	}

	/** A valid CNPJ not seen before (random base, check digits computed). */
	private static String cnpj() {
		// Builds a 14-digit CNPJ from an 8-digit random base plus branch "0001" and the two mod-11
		// check digits, so forms that validate the number accept it.
		int[] d = new int[14];
		// nextLong(89999999) gives 0 to 89999998, so the base runs from 10000000 to 99999998 and
		// always has 8 digits, 12 with the suffix.
		String base = Long.toString(10000000L + java.util.concurrent.ThreadLocalRandom.current().nextLong(89999999L)) + "0001";
		for (int i = 0; i < 12; i++) {
			d[i] = base.charAt(i) - '0';
		}
		int[] p1 = { 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
		int[] p2 = { 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };
		int s = 0;
		for (int i = 0; i < 12; i++) {
			s += d[i] * p1[i];
		}
		// First check digit: remainder below 2 gives 0, else 11 minus it; for base 112223330001
		// the weighted sum is 102, 102 % 11 = 3, so the digit is 8.
		d[12] = s % 11 < 2 ? 0 : 11 - s % 11;
		s = 0;
		for (int i = 0; i < 13; i++) {
			s += d[i] * p2[i];
		}
		// Second check digit runs over the 12 digits plus the first check digit; for the example
		// the sum is 120, 120 % 11 = 10, so the digit is 1, giving 11222333000181.
		d[13] = s % 11 < 2 ? 0 : 11 - s % 11;
		StringBuilder sb = new StringBuilder();
		for (int x : d) {
			sb.append(x);
		}
		return sb.toString();
	}

	@Test
	void criarAtividadePeloChatGuardaAOrigem() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		entrar();
		WhatsAppConversaView chat = abrirChat(wa);
		opcao(chat, "Criar Atividade");
		// Several dialogs may be open at once, so the one wanted is picked by having a CPF-CNPJ
		// text field.
		Dialog d = _get(Dialog.class, spec -> spec.withPredicate(x -> !_find(x, TextField.class, s -> s.withLabel("CPF-CNPJ")).isEmpty()));
		_setValue(_get(d, TextField.class, spec -> spec.withLabel("CPF-CNPJ")), cnpj());
		notificacoes();
		_click(_get(d, Button.class, spec -> spec.withText("Criar Atividade")));

		// The new activity is found as the highest pedido number whose origin number is this
		// atendimento's pedido; max returns null when no row matches, which the next check
		// rejects.
		Long numero = jdbc.queryForObject("select max(numero) from pedido where numero_pedido_origem = ?", Long.class,
				wa.getPedido().getNumero());
		assertTrue(numero != null);
		// The success notification names the new activity as "#" followed by its number.
		assertTrue(notificacoes().contains("#" + numero));
	}

	@Test
	void alterarCnpjPeloChatMudaAtendimentoEContato() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		String cnpj = cnpj();
		entrar();
		WhatsAppConversaView chat = abrirChat(wa);
		opcao(chat, "Alterar Cnpj");
		// As in the activity test, the CNPJ dialog is told apart from other open dialogs by its
		// CNPJ field.
		Dialog d = _get(Dialog.class, spec -> spec.withPredicate(x -> !_find(x, TextField.class, s -> s.withLabel("CNPJ")).isEmpty()));
		_setValue(_get(d, TextField.class, spec -> spec.withLabel("CNPJ")), cnpj);
		_click(_get(d, Button.class, spec -> spec.withText("Alterar")));

		assertEquals(cnpj, jdbc.queryForObject("select cnpj from whatsapp_atendimento where id = ?", String.class, wa.getId()));
		// The contact's cpf_cnpj is checked with contains, so it passes as long as the new CNPJ is
		// part of the stored value.
		assertTrue(jdbc.queryForObject("select cpf_cnpj from whatsapp where id = ?", String.class, wa.getWhatsapp().getId())
				.contains(cnpj));
	}

	@Test
	@SuppressWarnings("unchecked")
	void conversasAnterioresListaOsAtendimentosEMostraAsMensagens() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		WhatsAppAtendimento antigo = atendimentoAberto(conta);
		String nota = "nota antiga " + unico();
		// The note is written to the old atendimento before it is closed, so it must show up when
		// that past conversation is opened.
		mensagemService.inserirAnotacao(antigo, master(), nota);
		atendimentoService.fechar(antigo, master(), false);
		WhatsApp w = whatsAppService.getById(antigo.getWhatsapp().getId());
		// getAndCreate on the same WhatsApp contact opens a second atendimento in the ATENDENTE
		// stage, which the chat then shows as current.
		WhatsAppAtendimento atual = atendimentoService.getAndCreate(w, null, WhatsAppEtapaEnum.ATENDENTE);
		entrar();
		WhatsAppConversaView chat = abrirChat(atual);
		opcao(chat, "Conversas Anteriores");

		WhatsAppAtendimentoDialog lista = _get(WhatsAppAtendimentoDialog.class);
		Grid<WhatsAppAtendimento> grid = _get(lista, Grid.class);
		// Both the closed and the current atendimento of the contact are listed, so the grid must
		// have exactly 2 rows.
		assertEquals(2, GridKt._size(grid));
		// Row order is not assumed; the old atendimento is row 0 if its id matches the first row,
		// otherwise row 1.
		int linha = antigo.getId().equals(GridKt._get(grid, 0).getId()) ? 0 : 1;
		assertTrue(GridKt._get(grid, linha).isFechado());
		GridKt._clickItem(grid, linha);
		// Clicking the old row opens WhatsAppConversasDialog with that atendimento's messages,
		// whose text must include the note.
		assertTrue(texto(_get(WhatsAppConversasDialog.class)).contains(nota));
	}

	@Test
	@SuppressWarnings("unchecked")
	void excluirPeloPainelApagaContatoEAtendimentos() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		mensagemService.inserirAnotacao(wa, master(), "apagar");
		Long wid = wa.getWhatsapp().getId();
		entrar();
		UI.getCurrent().navigate("dashboard-atendimento");
		_click(botao(UI.getCurrent(), "Pesquisar"));
		Grid<WhatsAppAtendimentoDTO> grid = _get(Grid.class);
		int linha = -1;
		// The loop stops on the first row whose id matches the atendimento; linha is reset to -1
		// on every miss until then.
		for (int i = 0; i < GridKt._size(grid) && linha < 0; i++) {
			linha = wa.getId().equals(GridKt._get(grid, i).getId()) ? i : -1;
		}
		assertTrue(linha >= 0);
		// The purge button lives in the row's "options" component column and asks for confirmation
		// before deleting.
		_click(botao(GridKt._getCellComponent(grid, linha, "options"), "Excluir TODOS os atendimentos e Cadastro de WHATS"));
		_click(_get(ConfirmationDialog.class).getConfirm());

		// The purge must remove the contact, all its atendimentos, their messages and the linked
		// pedido, so each count is expected to be 0.
		assertEquals(0L, jdbc.queryForObject("select count(*) from whatsapp where id = ?", Long.class, wid));
		assertEquals(0L, jdbc.queryForObject("select count(*) from whatsapp_atendimento where whatsapp_id = ?", Long.class, wid));
		assertEquals(0L, jdbc.queryForObject("select count(*) from whatsapp_mensagem where whatsapp_atendimento_id = ?", Long.class, wa.getId()));
		assertEquals(0L, jdbc.queryForObject("select count(*) from pedido where id = ?", Long.class, wa.getPedido().getId()));
	}

	@Test
	void fecharEmLotePeloNumeroDaAtividade() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		entrar();
		UI.getCurrent().navigate("fechar-atendimentos");
		// The bulk close screen takes activity ids in a ListField; the pedido id is set as text.
		_get(ListField.class).setValue(wa.getPedido().getId().toString());
		_click(_get(Button.class, spec -> spec.withText("Fechar")));
		_click(_get(ConfirmationDialog.class).getConfirm());

		// The close finishes in the background, so the flag is polled with a limit of 20 before
		// the stage is checked.
		aguardar(() -> Boolean.TRUE.equals(jdbc.queryForObject("select fechado from whatsapp_atendimento where id = ?", Boolean.class, wa.getId())), 20);
		assertEquals("FECHADO", jdbc.queryForObject("select etapa from whatsapp_atendimento where id = ?", String.class, wa.getId()));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void importacaoDePlanilhaCriaOsContatos() throws Exception {
		// The sheet gets the number without its first two characters, and the query later looks
		// for "55" plus that, so the import must add that prefix back.
		String numero = numeroNovo().substring(2);
		String cnpj = cnpj();
		String nome = "Ana " + unico();
		novaConta(WhatsAppFornecedorEnum.MOORSE);
		entrar();
		UI.getCurrent().navigate("importacao-whatsapp");
		UploadKt._upload(_get(Upload.class), "contatos.xlsx",
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", xlsx(numero, cnpj, nome));
		ImportacaoExcel ie = _get(ImportacaoExcel.class);
		List<Grid> grids = _find(ie, Grid.class);
		for (String c : List.of("NUMERO", "CPF-CNPJ", "NOME", "FUNCAO", "EMAIL")) {
			// Grid 0 holds the target columns and grid 1 the sheet headers, which carry a "c"
			// prefix; each pass selects one of each and links them with Vincular.
			GridKt._findAll((Grid<ImportacaoColunas>) grids.get(0)).stream().filter(x -> x.getNome().equals(c)).forEach(grids.get(0)::select);
			GridKt._findAll((Grid<ImportacaoColunas>) grids.get(1)).stream().filter(x -> x.getNome().equals("c" + c)).forEach(grids.get(1)::select);
			_click(_get(Button.class, spec -> spec.withText("Vincular")));
		}
		_click(ie.getBtnConfirmar());
		_click(_get(ConfirmationDialog.class).getConfirm());

		// The contact is searched by number among the accounts of estrutura 1; queryForMap fails
		// unless exactly one row matches.
		Map<String, Object> w = jdbc.queryForMap("select nome, cpf_cnpj, email from whatsapp where numero = ? and whatsapp_conta_id in "
				+ "(select id from whatsapp_conta where estrutura_id = 1)", "55" + numero);
		assertEquals(nome, w.get("nome"));
		assertTrue(String.valueOf(w.get("cpf_cnpj")).contains(cnpj));
		assertEquals("ana@teste.example", w.get("email"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void abrirOKanbanDeWhatsAppPuxaOsAtendimentosDoPoolDoMaster() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		EstruturaUsuario eu = novoUsuario("pool");
		// Builds an active sector and an attendant in it for the new user, neither online nor set
		// to receive automatically, so no automatic distribution hands the atendimento over before
		// the Kanban opens.
		WhatsAppSetores setor = new WhatsAppSetores();
		setor.setEstrutura(estruturaService.getById(1L));
		setor.setNome("Pool " + unico());
		setor.setAtivo(true);
		setor.setPosicao(1);
		WhatsAppAtendente a = new WhatsAppAtendente();
		a.setEstruturaUsuario(eu);
		// setoresService.save returns the persisted sector, which the attendant is linked to.
		a.setWhatsappSetores(setoresService.save(setor));
		a.setAtivo(true);
		a.setOnline(false);
		a.setPrioritario(false);
		a.setRecebeAutomatico(false);
		atendenteService.save(a);

		// Logging in as the new attendant, not the master, makes opening the Kanban claim on that
		// user's behalf.
		login(eu.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("kanban");
		// Switching the Kanban to the WHATSAPP type is what starts the claim of atendimentos from
		// the master's pool.
		_setValue(_get(_get(KanbanView.class), RadioButtonGroup.class), PedidoTipoEnum.WHATSAPP);

		// The claim runs in the background; the test waits for the atendimento to point at the new
		// user before checking the contact and the message.
		aguardar(() -> eu.getId().equals(jdbc.queryForObject("select atendente_id from whatsapp_atendimento where id = ?", Long.class, wa.getId())), 20);
		assertEquals(eu.getId(), jdbc.queryForObject("select atendente_id from whatsapp_atendimento where id = ?", Long.class, wa.getId()));
		assertEquals(eu.getId(), jdbc.queryForObject("select ultimo_atendente_id from whatsapp where id = ?", Long.class, wa.getWhatsapp().getId()));
		// Exactly one "Transferido do master" message is expected, so the claim must not log the
		// move twice.
		assertEquals(1L, jdbc.queryForObject("select count(*) from whatsapp_mensagem where whatsapp_atendimento_id = ? and content = ?",
				Long.class, wa.getId(), "Transferido do master"));
	}

	@Test
	void trocaDeDonoDaAtividadeLevaOAtendimentoEOContato() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		EstruturaUsuario eu = novoUsuario("dono");
		// The new owner is looked up among the active users of the master's estrutura as the
		// HierarquiaDTO the service expects.
		HierarquiaDTO h = eus.getAtivosByEstrutura(master().getEstrutura()).stream()
				.filter(x -> x.getEstruturaUsuarioId().equals(eu.getId())).findFirst().orElseThrow();
		ProducaoPedidoDTO p = new ProducaoPedidoDTO();
		p.setId(wa.getPedido().getId());
		p.setNumeroPedido(wa.getPedido().getNumero());
		// ArrayList and HashSet copies are passed instead of the immutable List.of and Set.of
		// results, so the call can modify them without UnsupportedOperationException.
		pedidoService.alterarUsuarioListaPedido(new java.util.ArrayList<>(List.of(p)), new java.util.HashSet<>(Set.of(h)), master(),
				PedidoTipoEncarteiramentoEnum.PROPRIETARIO_PEDIDO, false);

		// The owner change reaches the atendimento in the background, so the test waits for it
		// before also checking the pedido owner and the contact's last attendant.
		aguardar(() -> eu.getId().equals(jdbc.queryForObject("select atendente_id from whatsapp_atendimento where id = ?", Long.class, wa.getId())), 20);
		assertEquals(eu.getId(), jdbc.queryForObject("select estrutura_usuario_id from pedido where id = ?", Long.class, wa.getPedido().getId()));
		assertEquals(eu.getId(), jdbc.queryForObject("select atendente_id from whatsapp_atendimento where id = ?", Long.class, wa.getId()));
		assertEquals(eu.getId(), jdbc.queryForObject("select ultimo_atendente_id from whatsapp where id = ?", Long.class, wa.getWhatsapp().getId()));
	}

	/**
	 * Writes a workbook in memory with one header row and one data row; the headers carry a "c"
	 * prefix so they differ from the target column names they are linked to.
	 */
	private static byte[] xlsx(String numero, String cnpj, String nome) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XSSFSheet sh = wb.createSheet("Planilha1");
			Row h = sh.createRow(0);
			Row r = sh.createRow(1);
			String[] cab = { "cNUMERO", "cCPF-CNPJ", "cNOME", "cFUNCAO", "cEMAIL" };
			String[] val = { numero, cnpj, nome, "SOCIO", "ana@teste.example" };
			for (int i = 0; i < cab.length; i++) {
				h.createCell(i).setCellValue(cab[i]);
				r.createCell(i).setCellValue(val[i]);
			}
			wb.write(out);
			return out.toByteArray();
		}
	}
}
