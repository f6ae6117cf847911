/*
 * Exercises the chat and the webhook for accounts of the MOORSE provider type: inbound messages
 * opening atendimentos, sending from WhatsAppConversaView, status notices moving a message from
 * PENDENTE through ENVIADA, RECEBIDA and LIDA, error notices and a bot reply. Inbound notices are
 * posted as JSON to URI with webhook(), and what was sent is read back with moorseMensagens(). The
 * stored message is then read by its message_id through mensagem(). The status tests rely on the
 * message_id returned by a send, which later notices carry in their id field.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppStatusService;
import br.com.quabedex.app.features.whatsapp.service.bot.WhatsAppBotGoldcell2;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.TextArea;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 3 and 29: the chat (WhatsAppConversaView) sends through the Moorse stand-in, and the Moorse
 * webhook (webhook-whatsapp through FilterMain) opens atendimentos, moves the status and reports errors.
 */
class WhatsAppMoorseChatTest extends WhatsTestSupport {

	/**
	 * The token query parameter is sent on every webhook call to this route.
	 */
	private static final String URI = "/webhook-whatsapp?token=WEBHOOK_TOKEN_PLACEHOLDER";

	private WhatsAppConversaView abrirChat(WhatsAppAtendimento wa) {
		WhatsAppConversaView chat = ctx.getBean(WhatsAppConversaView.class);
		chat.create(wa);
		UI.getCurrent().add(chat);
		return chat;
	}

	/**
	 * queryForMap throws unless exactly one message has this id, so a duplicated or missing
	 * message fails the test here.
	 */
	private Map<String, Object> mensagem(String messageId) {
		return jdbc.queryForMap("select status, observacoes, data_hora_envio, data_hora_recebimento, data_hora_leitura "
				+ "from whatsapp_mensagem where message_id = ?", messageId);
	}

	@Test
	void mensagemRecebidaAbreAtendimentoEEmojiApareceNoChat() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		String numero = numeroNovo();
		// An inbound RESPONDIDA notice from a number not seen before must create the contact, an
		// open atendimento with its pedido, and the message.
		String r = webhook(URI, new JSONObject().put("status", "RESPONDIDA").put("integrationId", conta.getMooseId())
				.put("from", numero).put("content", "oi \uD83D\uDE00").put("type", "TEXTO")
				.put("answeredDate", "2026-05-10T10:00:00.000Z").toString());
		assertTrue(r.contains("\"success\":true"), r);

		// The three-table join returns one row only if exactly one contact, atendimento and
		// message exist for this number and account.
		Map<String, Object> row = jdbc.queryForMap("select a.id, a.fechado, a.pedido_id, m.content, m.status from whatsapp w "
				+ "join whatsapp_atendimento a on a.whatsapp_id = w.id join whatsapp_mensagem m on m.whatsapp_atendimento_id = a.id "
				+ "where w.numero = ? and w.whatsapp_conta_id = ?", numero, conta.getId());
		assertEquals(Boolean.FALSE, row.get("fechado"));
		assertTrue(row.get("pedido_id") != null);
		assertEquals("RESPONDIDA", row.get("status"));
		// The stored content keeps the emoji as a decimal character reference, the same form the
		// quick replies use.
		assertEquals("oi &#128512;", row.get("content"));

		entrar();
		WhatsAppConversaView chat = abrirChat(atendimentoService.getById(((Number) row.get("id")).longValue()));
		// Message bubbles are Divs whose innerHTML is the message text, so they are found by that
		// property.
		List<Div> bolhas = _find(chat, Div.class, spec -> spec.withPredicate(
				d -> String.valueOf(d.getElement().getProperty("innerHTML")).startsWith("oi ")));
		assertEquals(1, bolhas.size());
		// The bubble shows the emoji again, so the reference is rendered back to the character on
		// screen.
		assertEquals("oi \uD83D\uDE00", bolhas.get(0).getElement().getProperty("innerHTML"));
	}

	@Test
	void textoDoChatChegaAoMoorseEStatusSegueEnviadaEntregueLida() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		WhatsAppAtendimento wa = atendimentoAberto(conta);
		entrar();
		WhatsAppConversaView chat = abrirChat(wa);
		String texto = "teste " + unico();
		_setValue(_get(chat, TextArea.class, spec -> spec.withId("txtMensagem")), texto);
		_click(botao(chat, "Enviar Mensagem"));

		// Sending is asynchronous; the message counts as handed over once it has a message_id.
		aguardar(() -> jdbc.queryForObject("select count(*) from whatsapp_mensagem where whatsapp_atendimento_id = ? "
				+ "and message_id is not null", Long.class, wa.getId()) > 0, 20);
		// Exactly one message must have gone out for this account, with the text typed and the
		// contact's number as destination.
		JSONArray enviadas = new JSONArray(moorseMensagens(conta.getMooseId()));
		assertEquals(1, enviadas.length());
		JSONObject enviada = enviadas.getJSONObject(0);
		assertEquals(texto, enviada.getString("text"));
		assertEquals(wa.getWhatsapp().getNumero(), enviada.getString("to"));
		// The control field sent out is the id later notices refer to and the message_id stored
		// for the message.
		String id = enviada.getString("control");
		// Right after sending, before any notice, the stored status is PENDENTE.
		assertEquals("PENDENTE", mensagem(id).get("status"));
		aguardarNaTela(() -> _find(chat, Div.class, spec -> spec.withPredicate(
				d -> texto.equals(d.getElement().getProperty("innerHTML")))).size() == 1, 10);
		assertEquals(1, _find(chat, Div.class, spec -> spec.withPredicate(
				d -> texto.equals(d.getElement().getProperty("innerHTML")))).size());
		// The chat's status icon reads Enviada as soon as the message is shown, while the stored
		// status is still PENDENTE.
		assertEquals("Enviada", _get(chat, WhatsStatusImage.class).getAlt().orElse(null));

		// Each pair is a status and the date field that comes with it; every notice must be
		// accepted and move the stored status to that value.
		for (String[] s : new String[][] { { "ENVIADA", "sendDate" }, { "RECEBIDA", "receivedDate" }, { "LIDA", "readDate" } }) {
			String r = webhook(URI, new JSONObject().put("status", s[0]).put("integrationId", conta.getMooseId())
					.put("from", conta.getNumero()).put("to", wa.getWhatsapp().getNumero()).put("id", id)
					.put(s[1], "2026-05-10T10:00:00.000Z").toString());
			assertTrue(r.contains("\"success\":true"), r);
			assertEquals(s[0], mensagem(id).get("status"));
		}
		Map<String, Object> m = mensagem(id);
		assertTrue(m.get("data_hora_envio") != null && m.get("data_hora_recebimento") != null && m.get("data_hora_leitura") != null);
		// Each status change is logged in whatsapp_controle, and ordering by id shows they were
		// kept in arrival order.
		assertEquals(List.of("ENVIADA", "RECEBIDA", "LIDA"), jdbc.queryForList("select c.status from whatsapp_controle c "
				+ "join whatsapp_mensagem m on m.id = c.whatsapp_mensagem_id where m.message_id = ? order by c.id", String.class, id));

		// a delivery notice arriving late does not take a read message back
		webhook(URI, new JSONObject().put("status", "RECEBIDA").put("integrationId", conta.getMooseId())
				.put("from", conta.getNumero()).put("to", wa.getWhatsapp().getNumero()).put("id", id)
				.put("receivedDate", "2026-05-10T10:00:00.000Z").toString());
		// The stored status stays LIDA after the late notice, so a notice never moves a message to
		// an earlier state.
		assertEquals("LIDA", mensagem(id).get("status"));
		// Calling create again re-renders the chat from the stored data, so the icon reflects
		// LIDA.
		chat.create(wa);
		assertEquals("Lida", _get(chat, WhatsStatusImage.class).getAlt().orElse(null));
	}

	@Test
	void avisosRecebidaELidaJuntosGuardamAsDuasDatas() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		WhatsAppAtendimento wa = atendimentoAberto(conta);
		// The message is sent through the service directly, without the UI, to get its message_id
		// for the notices.
		String id = ctx.getBean(WhatsAppSendService.class).sendMessageText(wa, master(), "oi " + unico()).getMessageId();
		WhatsAppStatusService statusService = ctx.getBean(WhatsAppStatusService.class);
		JSONObject aviso = new JSONObject().put("integrationId", conta.getMooseId()).put("from", conta.getNumero())
				.put("to", wa.getWhatsapp().getNumero()).put("id", id);
		// RECEBIDA runs on another thread while LIDA runs here, so the two notices race; each gets
		// its own copy of the notice because JSONObject.put changes the object it is called on.
		CompletableFuture<?> recebida = CompletableFuture.runAsync(() -> statusService.controlar(
				new JSONObject(aviso.toString()).put("status", "RECEBIDA").put("receivedDate", "2026-05-10T10:00:00.000Z")));
		statusService.controlar(new JSONObject(aviso.toString()).put("status", "LIDA").put("readDate", "2026-05-10T10:01:00.000Z"));
		// get() waits for the other thread and rethrows its failure, so both updates have finished
		// before the row is read.
		recebida.get();
		Map<String, Object> m = mensagem(id);
		assertEquals("LIDA", m.get("status"));
		// Whatever order the two finish in, the row must end as LIDA and keep both the received
		// and the read time.
		assertTrue(m.get("data_hora_recebimento") != null && m.get("data_hora_leitura") != null, m.toString());
	}

	@Test
	void erroDoProvedorApareceNaBolhaDoChat() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		WhatsAppAtendimento wa = atendimentoAberto(conta);
		String texto = "falha " + unico();
		String id = ctx.getBean(br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService.class)
				.sendMessageText(wa, master(), texto).getMessageId();
		// An ERROR notice carries the provider's reason in error.description, which must end up in
		// the message's observacoes.
		String r = webhook(URI, new JSONObject().put("status", "ERROR").put("integrationId", conta.getMooseId())
				.put("from", conta.getNumero()).put("to", wa.getWhatsapp().getNumero()).put("id", id)
				.put("error", new JSONObject().put("description", "Numero sem WhatsApp")).toString());
		assertTrue(r.contains("\"success\":true"), r);
		assertEquals("Numero sem WhatsApp", mensagem(id).get("observacoes"));

		entrar();
		WhatsAppConversaView chat = abrirChat(wa);
		// The chat shows the stored reason as a Span next to the failed message.
		assertFalse(_find(chat, Span.class, spec -> spec.withText("Numero sem WhatsApp")).isEmpty());
	}

	@Test
	void botDaGoldcellRespondeOpcaoInvalidaAUmTelefoneNaEtapaDeOpcoes() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		WhatsAppAtendimento wa = atendimentoAberto(conta);
		// The stage is set on the object passed to the bot, putting the atendimento in the options
		// step.
		wa.setEtapa(WhatsAppEtapaEnum.OPCOES);
		ctx.getBean(WhatsAppBotGoldcell2.class).botDefault(wa, master(), "11987654321");
		// A phone number is not a valid option, so the bot has to answer asking for a choice; only
		// the start of that reply is matched.
		assertTrue(moorseMensagens(conta.getMooseId()).contains("Escolha uma op"));
	}
}
