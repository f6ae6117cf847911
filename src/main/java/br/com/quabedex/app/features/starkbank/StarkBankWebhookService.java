/*
 * webhook checks the caller's token, unwraps and filters the JSON event, and then pago routes the
 * resource id. The id goes to CobrancaService when a fatura has that starkId, with the paid amount
 * converted from cents, and to CreditosService otherwise. Every exit writes a JSON body with
 * success and erro through responder: 401 for a bad token, 200 for events that were handled or
 * ignored, and 400 when parsing or processing throws.
 */
package br.com.quabedex.app.features.starkbank;

import br.com.quabedex.app.features.cobranca.model.CobrancaFatura;
import br.com.quabedex.app.features.cobranca.repository.CobrancaFaturaRepository;
import br.com.quabedex.app.features.cobranca.service.CobrancaService;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.creditos.service.CreditosService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handler of /webhook-stark-bank. The caller must send the TOKEN_WEBHOOK_STARK_BANK value (query
 * parameter "token" or header "X-Webhook-Token"). A paid/credited invoice or boleto event marks
 * the matching subscription fatura paid, or else credits the matching credit purchase.
 */
@Service
public class StarkBankWebhookService implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Logger logger = LoggerFactory.getLogger(StarkBankWebhookService.class);

	@Autowired
	private ConfigurationsService configurationsService;

	@Autowired
	private CobrancaFaturaRepository cobrancaFaturaRepository;

	@Autowired
	private CobrancaService cobrancaService;

	@Autowired
	private CreditosService creditosService;

	public void webhook(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("application/json");
		response.setCharacterEncoding("UTF-8");

		// The query parameter wins; the header is read only when there is no token parameter at
		// all.
		String token = request.getParameter("token");
		if (token == null)
			token = request.getHeader("X-Webhook-Token");
		String esperado;
		// A failed configuration lookup is treated like an unset value, so the request is refused
		// instead of raising an error.
		try {
			esperado = configurationsService.get(ConfigurationEnum.TOKEN_WEBHOOK_STARK_BANK).getValor();
		} catch (Exception e) {
			esperado = null;
		}
		// The request is refused when either value is null or the configured value is empty, so an
		// unset configuration never matches an empty token.
		if (token == null || esperado == null || esperado.isEmpty() || !esperado.equals(token)) {
			responder(response, HttpServletResponse.SC_UNAUTHORIZED, false, "Nao autorizado");
			return;
		}

		try {
			String body = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
			JSONObject event = new JSONObject(body);
			// Accepts both a body wrapped in an "event" object and a bare event.
			if (event.has("event"))
				event = event.getJSONObject("event");
			String subscription = event.optString("subscription", "");
			JSONObject log = event.optJSONObject("log");
			// Events without a log, or for subscriptions other than invoice or boleto, get 200 and
			// nothing is done.
			if (log == null || !("invoice".equals(subscription) || "boleto".equals(subscription))) {
				responder(response, HttpServletResponse.SC_OK, true, "Evento ignorado");
				return;
			}
			String tipo = log.optString("type", "");
			// The resource sits under the log key named after the subscription, for example
			// log.invoice or log.boleto.
			JSONObject recurso = log.optJSONObject(subscription);
			if (recurso == null || !("paid".equals(tipo) || "credited".equals(tipo))) {
				responder(response, HttpServletResponse.SC_OK, true, "Evento ignorado");
				return;
			}
			// getString throws when the resource has no id; the catch below then answers 400.
			pago(recurso.getString("id"), recurso);
			responder(response, HttpServletResponse.SC_OK, true, "");
		} catch (Exception e) {
			// Any failure, including a malformed body or an error while registering the payment,
			// is logged and answered with 400 and the exception message, or "null" when there is
			// none.
			logger.error("Webhook Stark Bank: " + e.getMessage());
			responder(response, HttpServletResponse.SC_BAD_REQUEST, false, String.valueOf(e.getMessage()));
		}
	}

	private void pago(String starkId, JSONObject recurso) {
		// A fatura match wins. Otherwise the id goes to validarPagamento without any check here.
		CobrancaFatura cf = cobrancaFaturaRepository.findByStarkId(starkId);
		if (cf != null) {
			// For example, an amount of 4990 becomes 49.90; without an amount, null is passed on.
			BigDecimal valorPago = recurso.has("amount")
					? BigDecimal.valueOf(recurso.getLong("amount")).movePointLeft(2)
					: null;
			cobrancaService.registrarPagamento(cf, valorPago);
		} else {
			creditosService.validarPagamento(starkId);
		}
	}

	private void responder(HttpServletResponse response, int status, boolean sucesso, String erro) throws IOException {
		// The status is set before the body is written; erro is an empty string on success.
		response.setStatus(status);
		JSONObject j = new JSONObject();
		j.put("success", sucesso);
		j.put("erro", erro);
		response.getWriter().print(j.toString());
	}
}
