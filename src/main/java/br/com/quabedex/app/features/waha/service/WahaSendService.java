/*
 * Turns a WhatsAppMensagem, or a bare number and text, into a JSON POST to a WAHA send route and
 * returns the short WhatsApp message id read from the reply. sendMessage picks the route from
 * whether a stored file is attached and from the content type, while sendText always uses the text
 * route. Both calls go through WahaConnection.getConnection, turn an HTTP status of 400 or more
 * into a BusinessException carrying WAHA's reply, and release the connection in a finally block.
 * getTexto flattens buttons and lists into numbered lines, and getId accepts three reply shapes.
 */
package br.com.quabedex.app.features.waha.service;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.integreation.conexaoExterna.method.Request;

import com.vdurmont.emoji.EmojiParser;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Base64;

import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Sends a WhatsApp message through the WAHA session of the contact's NEO account.
 */
@Service
public class WahaSendService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sends the message (text, or the stored file when urlFile is set) and returns the WhatsApp message id,
	 * the one that message.ack webhooks carry in payload._data.id.id.
	 */
	public String sendMessage(WhatsAppMensagem m) throws Exception {
		WhatsApp w = m.getWhatsappAtendimento().getWhatsapp();
		JSONObject body = new JSONObject().put("session", w.getWhatsappConta().getMooseId())
				.put("chatId", w.getNumero() + "@c.us");
		String rota;
		if (m.getUrlFile() != null && !m.getUrlFile().isEmpty()) {
			// The file name falls back to the storage key when fileName is null or empty, and the
			// same name drives the mimetype lookup.
			String nome = m.getFileName() == null || m.getFileName().isEmpty() ? m.getUrlFile() : m.getFileName();
			byte[] bytes;
			// The whole object is read into memory and then base64-encoded, so the request body is
			// about a third larger than the file; try-with-resources closes the storage stream
			// even when reading fails.
			try (InputStream is = StorageUtil.getObject(m.getUrlFile())) {
				bytes = is.readAllBytes();
			}
			JSONObject file = new JSONObject().put("mimetype", FileUtil.getContentType(nome)).put("filename", nome)
					.put("data", Base64.getEncoder().encodeToString(bytes));
			body.put("file", file);
			// AUDIO goes to sendVoice and IMAGEM to sendImage; any other content type with a file,
			// including null, goes to sendFile.
			if (WhatsAppContentTipoEnum.AUDIO.equals(m.getContentTipo())) {
				rota = "/api/sendVoice";
			} else if (WhatsAppContentTipoEnum.IMAGEM.equals(m.getContentTipo())) {
				rota = "/api/sendImage";
			} else {
				rota = "/api/sendFile";
			}
		} else {
			// Without a file only text can be sent, so buttons and lists reach WAHA as the lines
			// built by getTexto.
			body.put("text", getTexto(m));
			rota = "/api/sendText";
		}
		Request r = WahaConnection.getConnection().setJsonParameters(body).executePost(rota);
		try {
			// The body is read before the status check so the error message can include WAHA's
			// reply.
			String resposta = r.toJsonString();
			if (r.getHttpStatus() >= 400) {
				throw new BusinessException("WAHA respondeu " + r.getHttpStatus() + " " + resposta);
			}
			return getId(new JSONObject(resposta));
		} finally {
			r.releaseConnection();
		}
	}

	/**
	 * Sends a plain text to a number (digits) through the session and returns the message id.
	 */
	public String sendText(String numero, String texto, String session) throws Exception {
		// The number is used as given, with only @c.us appended, so it must already be digits
		// only.
		JSONObject body = new JSONObject().put("session", session).put("chatId", numero + "@c.us").put("text", texto);
		Request r = WahaConnection.getConnection().setJsonParameters(body).executePost("/api/sendText");
		try {
			String resposta = r.toJsonString();
			if (r.getHttpStatus() >= 400) {
				throw new BusinessException("WAHA respondeu " + r.getHttpStatus() + " " + resposta);
			}
			return getId(new JSONObject(resposta));
		} finally {
			r.releaseConnection();
		}
	}

	/**
	 * Plain text of the message; buttons and lists (not sent as such by WAHA) become numbered options.
	 */
	private String getTexto(WhatsAppMensagem m) {
		StringBuilder sb = new StringBuilder();
		if (WhatsAppContentTipoEnum.BUTTONS.equals(m.getContentTipo())) {
			append(sb, m.getTitle());
			append(sb, m.getSubtitle());
			opcoes(sb, m.getButtons());
		} else if (WhatsAppContentTipoEnum.LISTA.equals(m.getContentTipo())) {
			append(sb, m.getTitle());
			opcoes(sb, m.getContent());
		} else {
			append(sb, m.getContent());
		}
		// EmojiParser turns :alias: codes into Unicode emoji after all lines are joined.
		return EmojiParser.parseToUnicode(sb.toString());
	}

	private void opcoes(StringBuilder sb, String valores) {
		if (valores == null || valores.isEmpty()) {
			return;
		}
		// Options are split on commas with no trimming, so "Sim,Não" gives the lines "1 - Sim" and
		// "2 - Não".
		String[] itens = valores.split(",");
		for (int i = 0; i < itens.length; i++) {
			append(sb, (i + 1) + " - " + itens[i]);
		}
	}

	/**
	 * Null or empty lines are skipped and a newline goes only between lines, so the text never
	 * starts or ends with one.
	 */
	private void append(StringBuilder sb, String linha) {
		if (linha == null || linha.isEmpty()) {
			return;
		}
		if (sb.length() > 0) {
			sb.append('\n');
		}
		sb.append(linha);
	}

	/**
	 * Short message id: _data.id.id, id.id, or the last part of a serialized id "true_55..@c.us_ID".
	 */
	private String getId(JSONObject json) {
		// _data.id.id is tried first; getJSONObject("id") is reached only after optJSONObject has
		// confirmed that id is an object.
		JSONObject data = json.optJSONObject("_data");
		if (data != null && data.optJSONObject("id") != null && data.getJSONObject("id").has("id")) {
			return data.getJSONObject("id").getString("id");
		}
		Object id = json.opt("id");
		if (id instanceof JSONObject) {
			return ((JSONObject) id).getString("id");
		}
		if (id instanceof String) {
			String s = (String) id;
			return s.substring(s.lastIndexOf('_') + 1);
		}
		// Any other shape, such as a missing id or a numeric one, ends in a BusinessException.
		throw new BusinessException("WAHA não retornou o id da mensagem: " + json);
	}

}
