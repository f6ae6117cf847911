/*
 * Normalizes a phone number, posts it with the text to the SMS provider and persists one Sms row
 * per attempt, whatever the outcome. sendSms builds the entity first, then fills enviado and
 * retorno from the HTTP response or from the caught exception, and saves last, so each call yields
 * a stored row. getBaseUrl rereads the environment on every send.
 */
package br.com.quabedex.app.features.sms.service;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.sms.model.Sms;
import br.com.quabedex.app.features.sms.repository.SmsRepository;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;

import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Sends SMS (login and contact codes) through the SMS provider, whose base URL comes from env
 * SMS_URL (default http://localhost:8095): POST {base}/sms with JSON {"numero","mensagem"}. Each
 * send is stored with the provider's answer or the error; errors are not thrown.
 */
@Service
public class SmsService implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String URL_PADRAO = "http://localhost:8095";

	private final SmsRepository smsRepository;

	public SmsService(SmsRepository smsRepository) {
		this.smsRepository = smsRepository;
	}

	private String getBaseUrl() {
		String url = EnvironmentVariables.getValue("SMS_URL");
		url = url == null || url.isBlank() ? URL_PADRAO : url.trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * celular is sent as digits only, with the country code 55 added to 10/11-digit numbers.
	 */
	public Sms sendSms(EstruturaUsuario eu, String celular, String texto) {
		// Strips every non-digit, and null becomes empty. For example, (11) 98765-4321 gives
		// 11987654321, which has 11 digits and is sent as 5511987654321. Other lengths, such as a
		// number that already starts with 55, pass unchanged.
		String numero = celular == null ? "" : celular.replaceAll("\\D", "");
		if (numero.length() == 10 || numero.length() == 11) {
			numero = "55" + numero;
		}
		Sms sms = new Sms();
		sms.setEstrutura(eu.getEstrutura());
		sms.setEstruturaUsuario(eu);
		sms.setCelular(numero);
		sms.setMensagem(texto);
		sms.setDataHora(LocalDateTime.now());
		try {
			JSONObject body = new JSONObject();
			body.put("numero", numero);
			body.put("mensagem", texto);
			HttpRequest request = HttpRequest.newBuilder(URI.create(getBaseUrl() + "/sms"))
					.timeout(Duration.ofSeconds(30))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
					.build();
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
					.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Only a 2xx status counts as sent. retorno keeps the status and the body together,
			// for example "500 <body>", so a failure can be inspected later.
			sms.setEnviado(response.statusCode() >= 200 && response.statusCode() < 300);
			sms.setRetorno(response.statusCode() + " " + response.body());
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the blocking send cleared, so code further up the
			// stack can still see the interruption.
			Thread.currentThread().interrupt();
			sms.setEnviado(false);
			sms.setRetorno(e.toString());
		} catch (Exception e) {
			sms.setEnviado(false);
			sms.setRetorno(e.toString());
		}
		// The save sits outside the try, so failed attempts are stored too; an error raised by
		// save itself still propagates.
		return smsRepository.save(sms);
	}

	public void deleteByEstrutura(Estrutura estrutura) {
		smsRepository.deleteByEstrutura(estrutura);
	}

}
