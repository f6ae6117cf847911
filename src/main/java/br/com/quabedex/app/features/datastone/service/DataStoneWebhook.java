/*
 * Validates a callback in a fixed order: configured token, non-empty body, JSON with an id, then a
 * matching request. Each failure writes success false with a status and stops. The id is looked up
 * first as an Enriquecimento and only if none is found as an OportunidadeFile, and that match
 * picks the handler. The success reply is flushed before the handler runs on the same thread, so
 * DataStone sees success even if the processing that follows fails.
 */
package br.com.quabedex.app.features.datastone.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.enriquecimento.model.Enriquecimento;
import br.com.quabedex.app.features.enriquecimento.service.EnriquecimentoService;
import br.com.quabedex.app.features.oportunidade.model.OportunidadeFile;
import br.com.quabedex.app.features.oportunidade.service.OportunidadeService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handles the DataStone callback (URI containing webhook-datastone, query parameter token =
 * configuration TOKEN_WEBHOOK_DATA_STONE, JSON body with the batch "id" and its "status"). It answers
 * first, then completes the enrichment batch or opportunity file requested under that id.
 */
@Service
public class DataStoneWebhook implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private ConfigurationsService configurationsService;

	@Autowired
	private EnriquecimentoService enriquecimentoService;

	@Autowired
	private OportunidadeService oportunidadeService;

	@Autowired
	private DataStoneEnriquecimento dataStoneEnriquecimento;

	@Autowired
	private DataStoneOportunidade dataStoneOportunidade;

	public void webhook(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out;
		try {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			// Without a writer no reply can be written, so the method returns without setting a
			// status.
			out = response.getWriter();
		} catch (IOException e) {
			return;
		}

		Enriquecimento enriquecimento = null;
		OportunidadeFile oportunidadeFile = null;
		JSONObject json;
		try {
			String token = configurationsService.get(ConfigurationEnum.TOKEN_WEBHOOK_DATA_STONE).getValor();
			// A null configured token rejects every call with 403 instead of matching a missing
			// parameter.
			if (token == null || !token.equals(request.getParameter("token"))) {
				erro(response, out, HttpServletResponse.SC_FORBIDDEN, "Token invalido");
				return;
			}

			// The body is always decoded as UTF-8, whatever charset the request declares.
			String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (body.isBlank()) {
				erro(response, out, HttpServletResponse.SC_BAD_REQUEST, "Body is empty");
				return;
			}
			json = new JSONObject(body);
			if (!json.has("id")) {
				erro(response, out, HttpServletResponse.SC_BAD_REQUEST, "id not found");
				return;
			}

			// toString accepts the id as a JSON number or a numeric string; anything else throws
			// NumberFormatException and is answered with 400 below.
			Integer id = Integer.valueOf(json.get("id").toString());
			// An enrichment request takes precedence; the opportunity lookup runs only when none
			// is found.
			enriquecimento = enriquecimentoService.getByDataStone(id);
			if (enriquecimento == null) {
				oportunidadeFile = oportunidadeService.getByDataStone(id);
			}
			if (enriquecimento == null && oportunidadeFile == null) {
				erro(response, out, HttpServletResponse.SC_NOT_FOUND, "Solicitação " + id + " não encontrada");
				return;
			}

			// flushBuffer commits the 200 status and body now, so the reply is sent before the
			// processing below.
			out.print(new JSONObject().put("success", true));
			out.flush();
			response.flushBuffer();
		} catch (Exception e) {
			// Only the message is logged, not the stack trace; every failure during validation,
			// including a JSON parse error or a failed lookup, is answered with 400.
			LoggerFactory.getLogger(DataStoneWebhook.class).error(e.getMessage());
			erro(response, out, HttpServletResponse.SC_BAD_REQUEST, String.valueOf(e.getMessage()));
			return;
		}

		// Both handlers record their own failures on the batch.
		if (enriquecimento != null) {
			// The enrichment handler receives the callback JSON, while the opportunity handler
			// gets only the file; any exception they throw arrives after the reply is already
			// committed.
			dataStoneEnriquecimento.goEnriquecimento(enriquecimento, json);
		} else {
			dataStoneOportunidade.goOf(oportunidadeFile);
		}
	}

	/**
	 * Sets the status before printing, while the response is still uncommitted; the writer is
	 * flushed but not closed.
	 */
	private void erro(HttpServletResponse response, PrintWriter out, int status, String mensagem) {
		response.setStatus(status);
		out.print(new JSONObject().put("success", false).put("erro", mensagem));
		out.flush();
	}
}
