package br.com.quabedex.app.features.waha;

import br.com.quabedex.app.features.broadcast.service.BroadcasterWhats;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.waha.service.WahaService;
import br.com.quabedex.app.features.whatsapp.WhatsAppContaFormView;
import br.com.quabedex.app.features.whatsapp.WhatsAppContaView;
import br.com.quabedex.app.features.whatsapp.WhatsTestSupport;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.shared.Registration;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 19, 20 and 30: a NEO account made in the accounts screen gets its WAHA session, is paired
 * through the QR dialog until WORKING; the WAHA webhook (webhook-waha through FilterMain) records
 * messages (the chat unread with its last text; a video stored) and acks and repaints open chats.
 */
class WahaContaWebhookTest extends WhatsTestSupport {

	/**
	 * This is the webhook path with its token query parameter. The same address, prefixed with
	 * localhost:8080, is configured as the session's webhook, and the tests also post events to it
	 * directly.
	 */
	private static final String URI = "/webhook-waha?token=WEBHOOK_TOKEN_PLACEHOLDER";
	/**
	 * The API key sent with each session-status request to the server on port 8094.
	 */
	private static final String KEY = "neosales-waha-key";

	@Autowired
	private WahaService wahaService;

	/**
	 * Fetches the session JSON and reads its "status" field. This throws if the session is unknown
	 * or the field is missing.
	 */
	private String status(String session) throws Exception {
		String s = http("GET", "http://127.0.0.1:8094/api/sessions/" + session, null, KEY);
		return new JSONObject(s).getString("status");
	}

	/**
	 * Polls with a bound of 15 in aguardar's own unit. Exceptions count as "not yet", so a session
	 * that is still being created does not abort the wait. The final assertEquals then reports the
	 * status actually reached if time runs out.
	 */
	private void aguardarStatus(String session, String esperado) throws Exception {
		aguardar(() -> {
			try {
				return esperado.equals(status(session));
			} catch (Exception e) {
				return false;
			}
		}, 15);
		assertEquals(esperado, status(session));
	}

	/** A WAHA event as the WEBJS engine posts it. */
	private static String evento(String evento, WhatsAppConta conta, String id, boolean fromMe, String from, String to,
			String body, Integer ack) {
		// fromMe is set both at the top level and inside _data.id. Phone numbers get the "@c.us"
		// suffix, and the message type is always chat.
		JSONObject payload = new JSONObject().put("fromMe", fromMe).put("_data", new JSONObject()
				.put("id", new JSONObject().put("id", id).put("fromMe", fromMe)).put("from", from + "@c.us")
				.put("to", to + "@c.us").put("type", "chat").put("body", body));
		// Only message.ack events pass an ack value; plain message events pass null and leave the
		// field out.
		if (ack != null) {
			payload.put("ack", ack);
		}
		// The session field carries the account's moose id, which is the same id contaPareada uses
		// as the session name.
		return new JSONObject().put("event", evento).put("session", conta.getMooseId()).put("payload", payload).toString();
	}

	/** A NEO account whose WAHA session the tester paired (WORKING). */
	private WhatsAppConta contaPareada() throws Exception {
		// saveSession creates the session with the webhook URL. The scan is only requested once
		// the session reports SCAN_QR_CODE. The method returns right after the scan call and does
		// not poll for WORKING.
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.NEO);
		wahaService.saveSession(conta, master(), "http://localhost:8080" + URI);
		aguardarStatus(conta.getMooseId(), WahaService.SCAN_QR_CODE);
		http("GET", "http://127.0.0.1:8094/scan?session=" + conta.getMooseId() + "&number=" + conta.getNumero(), null, null);
		return conta;
	}

	@Test
	void contaNeoDoCadastroConectaPeloQrcodeAteWorking() throws Exception {
		entrar();
		UI.getCurrent().navigate(WhatsAppContaView.class);
		_click(botao(UI.getCurrent(), "Adicionar nova conta"));
		WhatsAppContaFormView form = _get(WhatsAppContaFormView.class);
		String numero = numeroNovo();
		// The form gets the number without its first two characters, while the saved row is looked
		// up below by the full number.
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Numero")), numero.substring(2));
		_setValue(_get(form, ComboBox.class, spec -> spec.withLabel("Fornecedor")), WhatsAppFornecedorEnum.NEO);
		_setValue(_get(form, Checkbox.class, spec -> spec.withLabel("Ativo")), true);
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Hora Inicial 1")), "08:00");
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Hora Final 2")), "18:00");
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("URL Webhook")), "http://localhost:8080" + URI);
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));

		Map<String, Object> conta = jdbc.queryForMap("select id, moose_id, fornecedor from whatsapp_conta where numero = ?", numero);
		assertEquals("NEO", conta.get("fornecedor"));
		String session = (String) conta.get("moose_id");
		// The session id has to be 32 to 36 characters of lowercase hex digits and hyphens.
		assertTrue(session.matches("[0-9a-f-]{32,36}"), session);
		JSONObject criada = new JSONObject(http("GET", "http://127.0.0.1:8094/api/sessions/" + session, null, KEY));
		// The first webhook in the created session's config must be the URL typed into the form.
		assertEquals("http://localhost:8080" + URI, criada.getJSONObject("config").getJSONArray("webhooks").getJSONObject(0).getString("url"));
		aguardarStatus(session, WahaService.SCAN_QR_CODE);

		@SuppressWarnings("unchecked")
		Grid<WhatsAppConta> grid = _get(Grid.class);
		// The account is loaded by id and selected in the grid before "Ler QRCODE" is clicked.
		grid.select(contaRepository.findById(((Number) conta.get("id")).longValue()).orElseThrow());
		_click(botao(UI.getCurrent(), "Ler QRCODE"));
		WahaQrcodeView qr = _get(WahaQrcodeView.class);
		// A non-empty image src shows that the dialog displayed a QR code.
		assertTrue(_get(qr, Image.class).getSrc().length() > 0);

		// Pairing happens here, and "Atualizar QRCODE" makes the dialog check again. It must then
		// notify, close itself and leave the session in WORKING.
		http("GET", "http://127.0.0.1:8094/scan?session=" + session + "&number=" + numero, null, null);
		_click(botao(qr, "Atualizar QRCODE"));
		assertTrue(notificacoes().contains("WhatsApp conectado"));
		assertTrue(!qr.isOpened());
		assertEquals("WORKING", wahaService.getStatusSession(session));
	}

	@Test
	void ackDoWahaGravaAMudancaEAtualizaOChat() throws Exception {
		WhatsAppConta conta = contaPareada();
		WhatsAppAtendimento wa = atendimentoAberto(conta);
		// The send returns the message id, and the message stays PENDENTE until an ack arrives.
		String id = ctx.getBean(WhatsAppSendService.class).sendMessageText(wa, master(), "ola").getMessageId();
		assertEquals("PENDENTE", jdbc.queryForObject("select status from whatsapp_mensagem where message_id = ?", String.class, id));

		// A CopyOnWriteArrayList is used so the broadcaster's callback can add to it even if it
		// runs on another thread.
		List<Long> repintados = new CopyOnWriteArrayList<>();
		// The listener records the id of every atendimento that is repainted. It is removed in
		// finally so that it cannot outlive this test, even when an assertion fails.
		Registration r = BroadcasterWhats.register(a -> repintados.add(a.getId()));
		try {
			// An ack value of 2 is expected to turn both the message and its non-new control row
			// into RECEBIDA.
			String resp = webhook(URI, evento("message.ack", conta, id, true, conta.getNumero(), wa.getWhatsapp().getNumero(), "ola", 2));
			assertTrue(resp.contains("\"success\":true"), resp);
		} finally {
			r.remove();
		}
		assertEquals("RECEBIDA", jdbc.queryForObject("select status from whatsapp_mensagem where message_id = ?", String.class, id));
		assertEquals(List.of("RECEBIDA"), jdbc.queryForList("select c.status from whatsapp_controle c join whatsapp_mensagem m "
				+ "on m.id = c.whatsapp_mensagem_id where m.message_id = ? and c.nova = 0", String.class, id));
		// The open chat for this atendimento must have been asked to repaint.
		assertTrue(repintados.contains(wa.getId()));
	}

	@Test
	void mensagemDoCelularDaContaFicaNoContatoDeDestino() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.NEO);
		String cliente = numeroNovo();
		// The first event is a client message to the account (fromMe false). The second is a reply
		// typed on the account's own phone (fromMe true, sent to the client). Both must land under
		// the single client contact.
		String resp = webhook(URI, evento("message", conta, "in" + unico(), false, cliente, conta.getNumero(), "oi", null));
		assertTrue(resp.contains("\"success\":true"), resp);
		resp = webhook(URI, evento("message", conta, "out" + unico(), true, conta.getNumero(), cliente, "resposta", null));
		assertTrue(resp.contains("\"success\":true"), resp);

		assertEquals(List.of(cliente), jdbc.queryForList("select numero from whatsapp where whatsapp_conta_id = ?", String.class, conta.getId()));
		// Each row shows content, content type, direction (tipo 0 is ENVIADA, 1 is RECEBIDA) and
		// status, in insertion order.
		assertEquals(List.of("oi TEXTO RECEBIDA RESPONDIDA", "resposta TEXTO ENVIADA ENVIADA"), jdbc.queryForList(
				"select concat(m.content, ' ', m.content_tipo, ' ', case m.tipo when 0 then 'ENVIADA' when 1 then 'RECEBIDA' else m.tipo end, ' ', m.status) "
						+ "from whatsapp_mensagem m join whatsapp_atendimento a on a.id = m.whatsapp_atendimento_id "
						+ "join whatsapp w on w.id = a.whatsapp_id where w.whatsapp_conta_id = ? order by m.id", String.class, conta.getId()));
		// After the outgoing reply, the atendimento reads as read (lida 0) and keeps "resposta" as
		// its last message.
		assertEquals(List.of("0 resposta"), jdbc.queryForList("select concat(a.lida + 0, ' ', a.ultima_mensagem) from whatsapp_atendimento a "
				+ "join whatsapp w on w.id = a.whatsapp_id where w.whatsapp_conta_id = ?", String.class, conta.getId()));
	}

	@Test
	void videoRecebidoPeloWahaFicaNoStorage() throws Exception {
		WhatsAppConta conta = contaPareada();
		// The video bytes carry a unique suffix, so the storage comparison cannot match a file
		// from another run.
		byte[] video = ("video " + unico()).getBytes(StandardCharsets.UTF_8);
		// the stand-in keeps the video and answers with the message it posts to the session's webhooks
		String mensagem = HTTP.send(HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:8094/incoming?session="
				+ conta.getMooseId() + "&from=" + numeroNovo() + "&type=videoMessage&filename=v.mpeg"))
				.POST(HttpRequest.BodyPublishers.ofByteArray(video)).build(), HttpResponse.BodyHandlers.ofString()).body();
		// The server's JSON reply is used unchanged as the payload of a "message" event for the
		// same session.
		String resp = webhook(URI, new JSONObject().put("event", "message").put("session", conta.getMooseId())
				.put("payload", new JSONObject(mensagem)).toString());
		assertTrue(resp.contains("\"success\":true"), resp);

		String arquivo = jdbc.queryForObject("select m.url_file from whatsapp_mensagem m join whatsapp_atendimento a on a.id = m.whatsapp_atendimento_id "
				+ "join whatsapp w on w.id = a.whatsapp_id where w.whatsapp_conta_id = ? and m.content_tipo = 'VIDEO'", String.class, conta.getId());
		// The object stored under url_file must hold exactly the bytes that were posted.
		assertArrayEquals(video, StorageUtil.getObject(arquivo).readAllBytes());
	}
}
