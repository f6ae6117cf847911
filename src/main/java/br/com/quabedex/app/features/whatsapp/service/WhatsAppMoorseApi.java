/*
 * Wraps the Moorse WhatsApp HTTP API. send picks an endpoint from a message's content type,
 * sendFile loads bytes from storage or a URL, and the query methods read the data object of each
 * reply. Every call builds a fresh ExternalConnection with the base URL and the token read from
 * configuration at that moment, so a changed token is used on the next request. post and get both
 * pass through read, which turns a status of 400 or more into a BusinessException and releases the
 * connection in every case.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.dto.WhatsMoorseBillingDTO;
import br.com.quabedex.app.features.whatsapp.dto.WhatsMoorseBillingItemDTO;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;
import br.com.quabedex.integreation.conexaoExterna.method.Request;

import com.vdurmont.emoji.EmojiParser;

import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Client of the Moorse WhatsApp API (base URL MOORSE_URL, token from the TOKEN_MOORSE configuration row);
 * every send returns the provider's JSON reply, whose data.control is the message id.
 */
@Service
public class WhatsAppMoorseApi implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Base URL used by getConnection when the environment variable is unset or empty.
	 */
	private static final String URL_PADRAO = "https://api.moorse.io";

	@Autowired
	private ConfigurationsService configurationsService;

	/**
	 * Sends a message without file by its content type, from the account of its contact to the contact's number.
	 */
	public JSONObject send(WhatsAppMensagem m) throws Exception {
		// The message must carry an atendimento with a WhatsApp and an account; the destination
		// number and integration id are taken from them.
		WhatsApp w = m.getWhatsappAtendimento().getWhatsapp();
		WhatsAppConta conta = w.getWhatsappConta();
		// Emoji aliases in the content become Unicode characters, and null content becomes empty
		// text; the BUTTONS and LISTA branches below do not use this converted text.
		String texto = m.getContent() == null ? "" : EmojiParser.parseToUnicode(m.getContent());
		// A message without a content type is sent as plain text.
		WhatsAppContentTipoEnum tipo = m.getContentTipo() == null ? WhatsAppContentTipoEnum.TEXTO : m.getContentTipo();
		switch (tipo) {
		case BUTTONS:
			// Buttons come from a comma-separated string, so "Sim,Não" gives two buttons.
			return sendButton(w.getNumero(), m.getTitle(), m.getSubtitle(), split(m.getButtons()), conta.getMooseId());
		case LISTA:
			// For a list, the content holds the comma-separated options rather than body text, and
			// a missing title falls back to a fixed prompt.
			return sendList(w.getNumero(), m.getTitle() == null ? "Selecione uma opção" : m.getTitle(), split(m.getContent()),
					conta.getMooseId());
		case TEMPLATE:
			JSONArray componentes = new JSONArray();
			// Empty text sends an empty components array; otherwise the whole text becomes the
			// single parameter of one body component.
			if (!texto.isEmpty()) {
				JSONObject param = new JSONObject().put("type", "text").put("text", texto);
				componentes.put(new JSONObject().put("type", "body").put("parameters", new JSONArray().put(param)));
			}
			return sendTemplate(w.getNumero(), componentes, conta.getMooseId(), conta.getTemplateName());
		default:
			// TEXTO and any type not listed above go out as plain text.
			return sendText(w.getNumero(), texto, conta.getMooseId());
		}
	}

	/**
	 * Sends the stored file (storage key, or an http(s) URL) of the message to its contact.
	 */
	public JSONObject sendFile(WhatsAppMensagem m, String url) throws Exception {
		WhatsApp w = m.getWhatsappAtendimento().getWhatsapp();
		// Without a file name, the storage key or URL itself serves as both name and caption.
		String nome = m.getFileName() == null ? url : m.getFileName();
		return sendFile(w.getNumero(), url, nome, w.getWhatsappConta().getMooseId(),
				WhatsAppContentTipoEnum.AUDIO.equals(m.getContentTipo()));
	}

	/**
	 * True when the integration (account) is connected at Moorse.
	 */
	public boolean checkIntegration(String integrationId) throws Exception {
		// getJSONObject throws when the reply has no data object; a missing status counts as not
		// connected.
		JSONObject data = get("/v1/integration/" + integrationId + "/status").getJSONObject("data");
		String status = data.optString("status", "");
		// Case is ignored, so "connected" or "Active" also count.
		return status.equalsIgnoreCase("CONNECTED") || status.equalsIgnoreCase("ACTIVE");
	}

	/**
	 * The current billing statement of the integration.
	 */
	public WhatsMoorseBillingDTO getBilling(String integrationId) throws Exception {
		JSONObject data = get("/v1/billing/" + integrationId).getJSONObject("data");
		WhatsMoorseBillingDTO dto = new WhatsMoorseBillingDTO();
		dto.setValorTotal(data.optDouble("valorTotal", 0d));
		dto.setMinimoMensal(data.optDouble("minimoMensal", 0d));
		List<WhatsMoorseBillingItemDTO> itens = new ArrayList<>();
		JSONArray arr = data.optJSONArray("itens");
		// A reply without itens yields an empty list; missing amounts and quantidade become 0, and
		// a missing tipo becomes empty.
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject j = arr.getJSONObject(i);
			WhatsMoorseBillingItemDTO item = new WhatsMoorseBillingItemDTO();
			item.setTipo(j.optString("tipo"));
			item.setQuantidade(j.optInt("quantidade"));
			item.setValorUnitario(j.optDouble("valorUnitario", 0d));
			item.setValorTotal(j.optDouble("valorTotal", 0d));
			itens.add(item);
		}
		dto.setItens(itens);
		return dto;
	}

	/**
	 * The WhatsApp number registered for the phone, or null when it has no WhatsApp.
	 */
	public String checkNumber(String numero, String integrationId) throws Exception {
		JSONObject data = get("/v2/whatsapp/" + integrationId + "/check-number?number=" + numero).getJSONObject("data");
		// When exists is true but number is absent, the queried number is returned unchanged.
		return data.optBoolean("exists") ? data.optString("number", numero) : null;
	}

	public JSONObject cadastrarContato(String numero, String nome, String integrationId) throws Exception {
		return post("/v2/whatsapp/" + integrationId + "/contacts", new JSONObject().put("number", numero).put("name", nome));
	}

	public JSONObject sendText(String numero, String texto, String integrationId) throws Exception {
		return post("/v2/whatsapp/" + integrationId + "/send-message", new JSONObject().put("to", numero).put("body", texto));
	}

	public JSONObject sendButton(String numero, String texto, String subtitulo, List<String> botoes, String integrationId)
			throws Exception {
		JSONArray ids = new JSONArray();
		for (int i = 0; i < botoes.size(); i++) {
			// Ids are positional from id1, so three titles give id1, id2 and id3.
			ids.put(new JSONObject().put("id", "id" + (i + 1)).put("title", botoes.get(i)));
		}
		JSONObject body = new JSONObject().put("to", numero).put("title", texto == null ? "" : texto).put("buttonsId", ids);
		// A null or empty subtitle is left out of the body rather than sent blank.
		if (subtitulo != null && !subtitulo.isEmpty()) {
			body.put("subtitle", subtitulo);
		}
		return post("/v2/whatsapp/" + integrationId + "/send-buttons", body);
	}

	public JSONObject sendList(String numero, String texto, List<String> opcoes, String integrationId) throws Exception {
		JSONArray rows = new JSONArray();
		for (int i = 0; i < opcoes.size(); i++) {
			rows.put(new JSONObject().put("id", "id" + (i + 1)).put("title", opcoes.get(i)));
		}
		// All options go into one section, titled the same as the list's button.
		JSONObject secao = new JSONObject().put("title", "Opções").put("rows", rows);
		JSONObject body = new JSONObject().put("to", numero).put("body", texto).put("buttonText", "Opções")
				.put("sections", new JSONArray().put(secao));
		return post("/v2/whatsapp/" + integrationId + "/send-list", body);
	}

	/**
	 * Sends a file given by storage key (or http(s) URL) as base64; audio goes without caption.
	 */
	public JSONObject sendFile(String numero, String hash, String nomeArquivo, String integrationId, Boolean audio)
			throws Exception {
		byte[] bytes;
		// Any value starting with "http", https included, is fetched over the network, and any
		// other value is a storage key; the whole file is read into memory and the stream is
		// closed before encoding.
		try (InputStream is = hash.startsWith("http") ? new URL(hash).openStream() : StorageUtil.getObject(hash)) {
			bytes = is.readAllBytes();
		}
		// Base64 makes the body about four thirds of the file's size, so a 3 MB file sends about 4
		// MB.
		JSONObject body = new JSONObject().put("to", numero).put("body", Base64.getEncoder().encodeToString(bytes))
				.put("filename", nomeArquivo);
		// A null audio flag counts as not audio, so the file still gets a caption.
		if (!Boolean.TRUE.equals(audio)) {
			body.put("caption", nomeArquivo);
		}
		return post("/v2/whatsapp/" + integrationId + "/send-file", body);
	}

	public JSONObject sendTemplate(String numero, JSONArray componentes, String integrationId, String templateName)
			throws Exception {
		// The language is fixed to pt_BR for every template.
		JSONObject body = new JSONObject().put("to", numero).put("template", templateName).put("language", "pt_BR")
				.put("components", componentes);
		return post("/v2/whatsapp/" + integrationId + "/send-template", body);
	}

	private List<String> split(String valores) {
		// Null or empty gives an empty list. Otherwise the result is fixed-size and keeps spaces
		// around commas: "a, b" gives "a" and " b", and trailing empty entries are dropped.
		if (valores == null || valores.isEmpty()) {
			return new ArrayList<>();
		}
		return Arrays.asList(valores.split(","));
	}

	private ExternalConnection getConnection() {
		String base = EnvironmentVariables.getValue("MOORSE_URL");
		// Authorization carries the configuration value as stored, with no scheme prefix added
		// here.
		return new ExternalConnection().setBaseUrl(base == null || base.isEmpty() ? URL_PADRAO : base)
				.addHeaderDefault("Authorization", configurationsService.get(ConfigurationEnum.TOKEN_MOORSE).getValor())
				.addHeaderDefault("Accept", "application/json");
	}

	private JSONObject post(String path, JSONObject body) throws Exception {
		return read(getConnection().setJsonParameters(body).executePost(path));
	}

	private JSONObject get(String path) throws Exception {
		return read(getConnection().executeGet(path));
	}

	private JSONObject read(Request r) throws Exception {
		try {
			// The body is read before the status check so that the error message can include it.
			String resposta = r.toJsonString();
			if (r.getHttpStatus() >= 400) {
				throw new BusinessException("Moorse respondeu " + r.getHttpStatus() + " " + resposta);
			}
			// A reply below 400 whose body is not a JSON object makes this constructor throw.
			return new JSONObject(resposta);
		} finally {
			r.releaseConnection();
		}
	}

}
