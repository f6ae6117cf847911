/*
 * These tests drive the chat view, the transfer dialog, the inbox, the contact form, the day-off
 * screen and the attendance dashboard. Outgoing texts are checked through moorseMensagens for the
 * account's moose id. Each test builds its own account and open atendimento, logs in with entrar
 * and acts through Karibu locators. It then reads the results straight from the database through
 * JDBC. abrirChat attaches a conversation view to the current UI so that locators can reach its
 * buttons and combo boxes.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSetoresService;

import com.github.mvysny.kaributesting.v10.DownloadKt;
import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.textfield.TextField;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 4 (transfer and its choice rules), 5 (close), 13-14 (dashboard and export), 16 (billing) and 21
 * (day off reply rule).
 */
class WhatsAppAtendimentoTest extends WhatsTestSupport {

	@Autowired
	private WhatsAppSetoresService setoresService;
	@Autowired
	private WhatsAppAtendenteService atendenteService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;

	/**
	 * create(wa) loads the atendimento into the view. The view is then added to the current UI so
	 * that Karibu locators, which search the UI tree, can reach it.
	 */
	private WhatsAppConversaView abrirChat(WhatsAppAtendimento wa) {
		WhatsAppConversaView chat = ctx.getBean(WhatsAppConversaView.class);
		chat.create(wa);
		UI.getCurrent().add(chat);
		return chat;
	}

	/**
	 * Each attendant is saved offline, not prioritized and without automatic receiving. Only the
	 * ativo flag changes between the cases in the transfer test.
	 */
	private void atendente(EstruturaUsuario eu, WhatsAppSetores setor, boolean ativo) {
		WhatsAppAtendente a = new WhatsAppAtendente();
		a.setEstruturaUsuario(eu);
		a.setWhatsappSetores(setor);
		a.setAtivo(ativo);
		a.setOnline(false);
		a.setPrioritario(false);
		a.setRecebeAutomatico(false);
		atendenteService.save(a);
	}

	/**
	 * Reads atendente_id directly from the table rather than from the entity held by the test, so
	 * it reflects what the transfer actually saved.
	 */
	private Long atendenteDoAtendimento(WhatsAppAtendimento wa) {
		return jdbc.queryForObject("select atendente_id from whatsapp_atendimento where id = ?", Long.class, wa.getId());
	}

	@Test
	@SuppressWarnings("unchecked")
	void transferenciaPorSetorSoVaiParaAtendenteAtivo() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		WhatsAppAtendimento wa = atendimentoAberto(conta);
		WhatsAppSetores setor = new WhatsAppSetores();
		setor.setEstrutura(estruturaService.getById(1L));
		setor.setNome("Transf " + unico());
		setor.setAtivo(true);
		setor.setPosicao(1);
		setor = setoresService.save(setor);
		// At first the sector has only an inactive attendant, so the transfer must be refused and
		// the atendimento must stay with the master user.
		atendente(novoUsuario("inativo"), setor, false);

		entrar();
		WhatsAppConversaView chat = abrirChat(wa);
		_click(botao(chat, "Transferir Atendimento"));
		WhatsAppTransfDialog dialog = _get(WhatsAppTransfDialog.class);
		ComboBox<WhatsAppSetores> cb = _get(dialog, ComboBox.class, spec -> spec.withLabel("Transferir para Setor"));
		String nome = setor.getNome();
		// The sector is picked from the combo's items by name. The name is copied into a local
		// variable first, because setor is reassigned above and so cannot be captured by the
		// lambda.
		_setValue(cb, cb.getListDataView().getItems().filter(s -> s.getNome().equals(nome)).findFirst().orElseThrow());
		_click(_get(dialog, Button.class, spec -> spec.withText("Transferir")));
		assertTrue(notificacoes().contains("Não há atendentes ativos para esse setor"));
		assertEquals(master().getId(), atendenteDoAtendimento(wa));

		EstruturaUsuario ativo = novoUsuario("ativo");
		// Once an active attendant exists, clicking Transferir again in the still-open dialog
		// leads to a confirmation. After confirming, both the atendimento and its order move to
		// that user.
		atendente(ativo, setor, true);
		_click(_get(dialog, Button.class, spec -> spec.withText("Transferir")));
		_click(_get(ConfirmationDialog.class).getConfirm());
		assertEquals(ativo.getId(), atendenteDoAtendimento(wa));
		assertEquals(ativo.getId(), jdbc.queryForObject("select estrutura_usuario_id from pedido where id = ?", Long.class,
				wa.getPedido().getId()));
		// The client must receive the transfer text naming the new attendant, and that attendant
		// must get exactly one notification.
		assertTrue(moorseMensagens(conta.getMooseId()).contains("Você foi transferido para atendente " + ativo.getUsuario().getNome()));
		assertEquals(1L, jdbc.queryForObject("select count(*) from notificacoes where estrutura_usuario_id = ? "
				+ "and assunto = 'Você recebeu um atendimento'", Long.class, ativo.getId()));
	}

	@Test
	void novaConversaPelaCaixaDeEntradaCriaContatoAtendimentoEAtividade() throws Exception {
		novaConta(WhatsAppFornecedorEnum.MOORSE);
		entrar();
		UI.getCurrent().navigate("whats-screen-view");
		_click(botao(UI.getCurrent(), "Nova Conversa"));
		String numero = numeroNovo(), nome = "Ana " + unico();
		_setValue(_get(TextField.class, spec -> spec.withLabel("Nome")), nome);
		// The number is entered without its first two characters, while the query below matches
		// the full number together with the unique name.
		_setValue(_get(TextField.class, spec -> spec.withLabel("Número Whats")), numero.substring(2));
		_click(_get(Button.class, spec -> spec.withText("Iniciar Conversa")));

		// Adding "+ 0" turns the boolean fechado into a number inside concat. The expected result
		// is stage ATENDENTE, still open, with an order of type WHATSAPP.
		assertEquals("ATENDENTE 0 WHATSAPP", jdbc.queryForObject("select concat(a.etapa, ' ', a.fechado + 0, ' ', p.pedido_tipo) "
				+ "from whatsapp w join whatsapp_atendimento a on a.whatsapp_id = w.id join pedido p on p.id = a.pedido_id "
				+ "where w.numero = ? and w.nome = ?", String.class, numero, nome));
	}

	@Test
	void criarAtendimentoEnviaAMensagemEUmSoAbertoPorNumero() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		br.com.quabedex.app.features.whatsapp.model.WhatsApp w = whatsAppService.criar(numeroNovo(), master(), conta);
		br.com.quabedex.app.features.whatsapp.service.WhatsAppCreateService criar = ctx.getBean(
				br.com.quabedex.app.features.whatsapp.service.WhatsAppCreateService.class);
		// Creating the atendimento with a first text sends that text to the client.
		criar.criar(w, master(), null, "Olá, tudo bem?", null);
		assertEquals("ATENDENTE 0", jdbc.queryForObject("select concat(etapa, ' ', fechado + 0) from whatsapp_atendimento "
				+ "where whatsapp_id = ?", String.class, w.getId()));
		assertTrue(moorseMensagens(conta.getMooseId()).contains("Olá, tudo bem?"));

		// A second criar call on the same number must throw the "already open" message and must
		// not add another row.
		Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> criar.criar(w, master(), null, "de novo", null));
		assertTrue(e.getMessage().startsWith("Já há um atendimento em aberto para este número"), e.getMessage());
		assertEquals(1L, jdbc.queryForObject("select count(*) from whatsapp_atendimento where whatsapp_id = ?", Long.class, w.getId()));
	}

	@Test
	void editarContatoGuardaOLoginQueEleTinha() throws Exception {
		br.com.quabedex.app.features.whatsapp.model.WhatsApp w = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE)).getWhatsapp();
		w.setNome("Ana " + unico());
		String login = master().getUsuario().getLogin();
		// The login is saved on the contact before the form opens. Saving the form without changes
		// must keep it.
		w.setLogin(login);
		whatsAppService.save(w);
		entrar();
		WhatsAppCadastroView cadastro = ctx.getBean(WhatsAppCadastroView.class);
		cadastro.create(w, null);
		_click(_get(cadastro, Button.class, spec -> spec.withText("Salvar")));
		assertEquals(login, jdbc.queryForObject("select login from whatsapp where id = ?", String.class, w.getId()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void fecharPeloChatEncerraAtendimentoEAtividade() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		entrar();
		WhatsAppConversaView chat = abrirChat(wa);
		// Choosing "Fechar Atendimento" in the options combo opens a confirmation, which is
		// confirmed on the next line.
		_setValue(_get(chat, ComboBox.class, spec -> spec.withPlaceholder("Outras opcoes")), "Fechar Atendimento");
		_click(_get(ConfirmationDialog.class).getConfirm());

		Map<String, Object> a = jdbc.queryForMap("select fechado, etapa, data_hora_fim from whatsapp_atendimento where id = ?", wa.getId());
		assertEquals(Boolean.TRUE, a.get("fechado"));
		assertEquals("FECHADO", a.get("etapa"));
		assertTrue(a.get("data_hora_fim") != null);
		// Closing must also move the order to the final stage for its order type in estrutura 1.
		assertEquals(pedidoEtapaService.getEtapaFinal(estruturaService.getById(1L), wa.getPedido().getPedidoTipo()).getId(),
				jdbc.queryForObject("select pedido_etapa_id from pedido where id = ?", Long.class, wa.getPedido().getId()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void anotacaoEMarcarNaoLidaPeloChat() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		entrar();
		WhatsAppConversaView chat = abrirChat(wa);
		_setValue(_get(chat, ComboBox.class, spec -> spec.withPlaceholder("Outras opcoes")), "Criar Anotacao");
		Dialog d = _get(Dialog.class);
		_setValue(_get(d, com.vaadin.flow.component.textfield.TextArea.class, spec -> spec.withLabel("Anotação")), "ligar amanhã");
		_click(_get(d, Button.class, spec -> spec.withText("Gravar")));
		_setValue(_get(chat, ComboBox.class, spec -> spec.withPlaceholder("Outras opcoes")), "Marcar como Nao Lida");

		// Notes and the unread mark are stored as tipo 2 messages. The note is LIDA, the mark is
		// ENVIADA, and both control rows are flagged as new.
		assertEquals(java.util.List.of("ligar amanhã LIDA 1", "Marcado como não lido ENVIADA 1"), jdbc.queryForList(
				"select concat(m.content, ' ', c.status, ' ', c.nova + 0) from whatsapp_mensagem m join whatsapp_controle c "
						+ "on c.whatsapp_mensagem_id = m.id where m.whatsapp_atendimento_id = ? and m.tipo = 2 order by m.id",
				String.class, wa.getId()));
		// The chat is rebuilt so it renders the stored note from the database.
		chat.create(wa);
		assertTrue(texto(chat).contains("Anotacao, o usuario nao vera essa mensagem<BR><BR>ligar amanhã"));
	}

	@Test
	void diaDeFolgaRespondeEFechaAMensagemQueChega() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		String aviso = "Hoje estamos fechados " + unico();
		entrar();
		UI.getCurrent().navigate("whatsapp-day-off");
		// _get returns a raw GridCrud, so it is cast before the add button is read.
		_click(((GridCrud<?>) _get(GridCrud.class)).getAddButton());
		Dialog form = _get(Dialog.class);
		_setValue(_get(form, DatePicker.class, spec -> spec.withLabel("Data")), LocalDate.now());
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Mensagem")), aviso);
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));
		// The day-off row is dated today. It is deleted in finally so that it cannot reply to or
		// close messages in later tests, even when an assertion here fails.
		try {
			String numero = numeroNovo();
			// This posts an incoming client text to the generic webhook, with integrationId set to
			// the account's moose id.
			String r = webhook("/webhook-whatsapp?token=WEBHOOK_TOKEN_PLACEHOLDER", new JSONObject().put("status", "RESPONDIDA")
					.put("integrationId", conta.getMooseId()).put("from", numero).put("content", "oi").put("type", "TEXTO")
					.put("answeredDate", "2026-05-10T10:00:00.000Z").toString());
			assertTrue(r.contains("\"success\":true"), r);
			assertTrue(moorseMensagens(conta.getMooseId()).contains(aviso));
			// The incoming message must get the day-off reply, and its atendimento must be closed
			// straight away.
			assertEquals("FECHADO 1", jdbc.queryForObject("select concat(a.etapa, ' ', a.fechado + 0) from whatsapp_atendimento a "
					+ "join whatsapp w on w.id = a.whatsapp_id where w.numero = ? and w.whatsapp_conta_id = ?", String.class, numero, conta.getId()));
		} finally {
			jdbc.update("delete from whatsapp_day_off where mensagem = ?", aviso);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void painelMostraEExportaOsAtendimentosDoDia() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		entrar();
		UI.getCurrent().navigate("dashboard-atendimento");
		_click(botao(UI.getCurrent(), "Pesquisar"));
		Grid<br.com.quabedex.app.features.whatsapp.dto.WhatsAppAtendimentoDTO> grid = _get(Grid.class);
		boolean noGrid = false;
		// Every row is scanned because the grid's order is not known, and |= keeps a match once it
		// has been found.
		for (int i = 0; i < GridKt._size(grid); i++) {
			noGrid |= wa.getId().equals(GridKt._get(grid, i).getId());
		}
		assertTrue(noGrid);

		_click(botao(UI.getCurrent(), "Exportar"));
		// _download fetches the bytes that the export link points to.
		byte[] xlsx = DownloadKt._download(_get(Anchor.class));
		boolean noArquivo = false;
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			DataFormatter f = new DataFormatter();
			for (Row row : wb.getSheetAt(0)) {
				// getLastCellNum is one past the last cell index, so the loop covers every cell.
				// DataFormatter gives an empty string for missing cells.
				for (int c = 0; c < row.getLastCellNum(); c++) {
					noArquivo |= wa.getWhatsapp().getNumero().equals(f.formatCellValue(row.getCell(c)));
				}
			}
		}
		assertTrue(noArquivo);
	}

	@Test
	void exportarDepoisDoCartaoMais10MinutosLevaAsLinhasDoCartao() throws Exception {
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		// The start is moved back two days and the last message back one hour, so the atendimento
		// falls under the "AG + 10 MIN" card.
		jdbc.update("update whatsapp_atendimento set data_hora_inicio = now() - interval 2 day, "
				+ "data_hora_ultima_mensagem = now() - interval 1 hour where id = ?", wa.getId());
		entrar();
		UI.getCurrent().navigate("dashboard-atendimento");
		_click(botao(UI.getCurrent(), "Pesquisar"));
		// The card is found by its 180px width and its text. Clicking it sets the rows that the
		// export then writes.
		_click(_get(FlexBoxLayout.class, spec -> spec.withPredicate(b -> "180px".equals(b.getWidth()) && texto(b).contains("AG + 10 MIN"))));
		_click(botao(UI.getCurrent(), "Exportar"));
		boolean noArquivo = false;
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(DownloadKt._download(_get(Anchor.class))))) {
			DataFormatter f = new DataFormatter();
			for (Row row : wb.getSheetAt(0)) {
				for (int c = 0; c < row.getLastCellNum(); c++) {
					noArquivo |= wa.getWhatsapp().getNumero().equals(f.formatCellValue(row.getCell(c)));
				}
			}
		}
		assertTrue(noArquivo);
	}

	@Test
	void billingMostraOsEnviosDoMesDaContaMoorse() throws Exception {
		// Reuses a MOORSE account of estrutura 1 if one exists, and otherwise creates one.
		WhatsAppConta moorse = ctx.getBean(WhatsAppContaService.class).getContaByEstruturaAtendimento(estruturaService.getById(1L))
				.stream().filter(c -> c.getFornecedor() == WhatsAppFornecedorEnum.MOORSE).findFirst().orElse(null);
		if (moorse == null) {
			moorse = novaConta(WhatsAppFornecedorEnum.MOORSE);
		}
		// Registers the account's moose id with the server on port 8093 before a message is sent
		// on it.
		http("POST", "http://localhost:8093/register?id=" + moorse.getMooseId(), null, null);
		ctx.getBean(br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService.class)
				.sendMessageText(atendimentoAberto(moorse), master(), "cobrado");
		entrar();
		UI.getCurrent().navigate("dashboard-atendimento");
		_click(botao(UI.getCurrent(), "Cobrança"));
		Dialog d = _get(Dialog.class);
		// The billing dialog shows the monthly minimum with a decimal comma, and the billed type
		// MENSAGEM.
		assertTrue(_get(d, TextField.class, spec -> spec.withLabel("Minimo Mensal")).getValue().contains("49,90"));
		assertTrue(_get(d, TextField.class, spec -> spec.withLabel("Tipo")).getValue().equals("MENSAGEM"));
	}
}
