/*
 * Receives the messaging provider's webhook calls and answers with a JSON object holding success
 * and erro. The request must carry the expected token parameter and a JSON body with status,
 * integrationId and from. The body then has its text normalised, is delayed by a random moment and
 * logged. It is routed by status to WhatsAppStatusService for sent, received and read notices, or
 * to WhatsAppRecebimentoService for replies and errors. Any atendimento returned is pushed to
 * BroadcasterWhats.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.broadcast.service.BroadcasterWhats;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.RandomUtil;
import br.com.quabedex.commons.SleepUtil;

import com.vdurmont.emoji.EmojiParser;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppWebhookMoorse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppStatusService whatsAppStatusService;

	@Autowired
	private WhatsAppRecebimentoService whatsAppRecebimentoService;

	@Autowired
	private WhatsAppLogService whatsAppLogService;

	/**
	 * If the writer cannot be obtained, the method returns with no body, because every later reply
	 * goes through out.
	 */
	public void webhook(ServletRequest request, ServletResponse response) {
		PrintWriter out;
		JSONObject jsonBody = null;
		try {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
		} catch (IOException e) {
			return;
		}
		try {
			String token = request.getParameter("token");
			// A request without the token parameter fails here with an exception, which the outer
			// catch turns into an error reply.
			if (!token.equals("WEBHOOK_TOKEN_PLACEHOLDER")) {
				printErro("Token invalido", out);
				return;
			}
			final String body = InputStreamUtil.toString(request.getInputStream());
			if (body.isEmpty()) {
				printErro("Body is empty", out);
				return;
			}
			jsonBody = new JSONObject(body);
			if (!jsonBody.has("status") || !jsonBody.has("integrationId") || !jsonBody.has("from")) {
				printErro("json invalido", out);
				return;
			}
			emojiToDecimal(jsonBody);
			// Waits a random 0 to 3000 ms before logging and handling, spreading out notices that
			// arrive together.
			SleepUtil.inMiliseconds(RandomUtil.getRandom(0, 3000));
			whatsAppLogService.gravar(jsonBody);
			WhatsAppAtendimento wam = null;
			// The provider's ERROR text is mapped to ERRO; any other name not in the enum makes
			// valueOf throw, which ends in the "Erro" reply.
			WhatsAppStatusEnum status = jsonBody.getString("status").equals("ERROR") ? WhatsAppStatusEnum.ERRO : WhatsAppStatusEnum.valueOf(jsonBody.getString("status"));
			switch (status) {
			case ENVIADA:
			case LIDA:
			case RECEBIDA: {
				wam = whatsAppStatusService.controlar(jsonBody);
				break;
			}
			case RESPONDIDA: {
				wam = whatsAppRecebimentoService.respondido(jsonBody, null);
				break;
			}
			case ERRO: {
				wam = whatsAppRecebimentoService.errorReceived(jsonBody);
				break;
			}
			default: {
				printErro("Status invalido", out);
				return;
			}
			}
			if( wam != null ) {
				BroadcasterWhats.broadcast(wam);
			}
			printSucesso(out);
		} catch (Exception e) {
			printErro("Erro "+e.getMessage(), out);
		}
	}

	private void printSucesso(PrintWriter out) {
		final JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", true);
		jsonRetorno.put("erro", "");
		out.print(jsonRetorno.toString());
	}

	private void printErro(final String msg, PrintWriter out) {
		final JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", false);
		jsonRetorno.put("erro", msg);
		out.print(jsonRetorno.toString());
	}

	/**
	 * Converts emoji in content to HTML decimal entities and blanks a non-null contactUser name;
	 * any failure is printed, and the request goes on with the body as it stands.
	 */
	private void emojiToDecimal(JSONObject jsonBody) {
		try {
			if (jsonBody.has("content") && !jsonBody.isNull("content")) {
				jsonBody.put("content", EmojiParser.parseToHtmlDecimal(jsonBody.getString("content")));
			}
			if (jsonBody.has("contactUser")) {
				JSONObject j = jsonBody.getJSONObject("contactUser");
				if (j.has("name") && !j.isNull("name")) {
					j.put("name", "");
					jsonBody.put("contactUser", j);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
