/*
 * Receives WhatsApp gateway webhook calls, checks a query token, parses the JSON body and either
 * applies a delivery or read acknowledgement or stores a new chat message, then writes a JSON
 * success or error object to the response. webhook routes on the event field: message.ack looks
 * the message up by id and goes through createMessage only when it is unknown, while message goes
 * straight to createMessage. createMessage resolves the account from the session, picks an
 * attendant, finds or creates the contact and its service session, copies any media into storage
 * and persists the message. Both paths end by broadcasting the updated session.
 */
package br.com.quabedex.app.features.waha.service;

import br.com.quabedex.app.features.broadcast.service.BroadcasterWhats;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagemTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppControleService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMensagemService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.commons.FileUtil;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.RandomUtil;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;

import com.vdurmont.emoji.EmojiParser;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton whose only fields are injected services, so concurrent webhook calls share no
 * per-request state held here.
 */
@Service
public class WahaWebhook implements Serializable {
	private static final long serialVersionUID = 1L;
	@Autowired
	private WhatsAppMensagemService whatsappMessageService;
	@Autowired
	private WhatsAppControleService whatsAppControleService;
	@Autowired
	private WhatsAppContaService whatsappContaService;
	@Autowired
	private WhatsAppService whatsAppService;
	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService;
	@Autowired
	private EstruturaUsuarioService eus;

	/**
	 * Responses are written straight to the servlet writer; if that writer cannot be obtained, the
	 * call returns with no body because there is nowhere to report the failure.
	 */
	public void webhook(ServletRequest request, ServletResponse response) {
		PrintWriter out;
		try {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
		} catch (IOException e) {
			return;
		}

		try {

			String token = request.getParameter("token");

			// A request whose token query parameter differs from this fixed value is rejected
			// before the body is read.
			if (!token.equals("WEBHOOK_TOKEN_PLACEHOLDER")) {
				printErro("Token invalido", out);
				return;
			}

			String body = InputStreamUtil.toString(request.getInputStream());

			if (body.isEmpty()) {
				printErro("Body is empty", out);
				return;
			}

			// Every accepted request holds its thread for three seconds before the body is parsed.
			SleepUtil.inSeconds(3);
			JSONObject jsonBody = new JSONObject(body);

			JSONObject payload = jsonBody.getJSONObject("payload");
			JSONObject dataJson = payload.getJSONObject("_data");

			if (!jsonBody.has("event")) {
				printErro("Nao achei atributio event", out);
				return;
			}

			if (!jsonBody.has("payload")) {
				printErro("Nao consegui localizar o payload", out);
				return;
			}

			// A notification with neither non-blank text in _data.body nor a mediaUrl is dropped
			// with only a console line and no response body. This also applies to ack events.
			String mediaUrl = payload.has("mediaUrl") ? payload.getString("mediaUrl") : "";
			String msgContent = dataJson.has("body") ? dataJson.getString("body") : "";
			boolean isTexto = msgContent != null && !msgContent.trim().isEmpty();
			boolean isMidia = mediaUrl != null && !mediaUrl.trim().isEmpty();
			
			if(!isTexto && !isMidia) {
				System.out.println("Ignorando...");
				return;
			}
			
			if (jsonBody.getString("event").equals("message.ack")) {
				if (!payload.has("_data")) {
					printErro("Nao consegui localizar a mensagem", out);
					return;
				}

				if (!dataJson.has("type")) {
					printErro("Nao consegui localizar o tipo de mensagem", out);
					return;
				}

				if (!dataJson.has("id")) {
					printErro("Nao achei o ID", out);
					return;
				}

				JSONObject idJson = dataJson.getJSONObject("id");
				String messageId = idJson.getString("id");

				// When no stored message has this id, the ack payload itself is used to create one
				// so that the status can still be applied.
				WhatsAppMensagem mensagem = whatsappMessageService.getByMessageId(messageId);

				if (mensagem == null) {
					mensagem = createMessage(jsonBody, out);
					if (mensagem == null) {
						return;
					}
				}

				WhatsAppStatusEnum status;
				// Only values 2 and 3 change the stored message. A value of 1 returns without
				// writing any response, and any other value, such as 0 or 4, is reported as an
				// error.
				switch (payload.getInt("ack")) {
				// Mensagem enviada
				case 1:
					return;
				// Mensagem Recebida
				case 2:

					status = WhatsAppStatusEnum.RECEBIDA;
					mensagem.setDataHoraRecebimento(LocalDateTime.now());
					break;
				// Mensagem Lida
				case 3:
					status = WhatsAppStatusEnum.LIDA;
					mensagem.setDataHoraLeitura(LocalDateTime.now());
					break;
				default:
					printErro("Nao consegui localizar o status", out);
					return;
				}

				// The change is recorded while the message still holds its previous status.
				whatsAppControleService.gravarAlteracao(mensagem, status);
				mensagem.setStatus(status);
				// The status is saved first, and then the session is broadcast so listeners read
				// the new status.
				whatsappMessageService.saveMessage(mensagem);
				BroadcasterWhats.broadcast(mensagem.getWhatsappAtendimento());
			} else if (jsonBody.getString("event").equals("message")) {
				// createMessage has already written a response whenever it returns null, so
				// returning here avoids writing a second JSON object.
				if (createMessage(jsonBody, out) == null) {
					return;
				}
			}

			// Any other event value also reaches this point and gets a success reply without any
			// change.
			printSucesso(out);

		} catch (Exception e) {
			// Missing keys make getString and getJSONObject throw, so they end up here as an error
			// carrying the exception text.
			printErro("Erro " + e.getMessage(), out);
		}

	}

	/**
	 * Returns null only after it has written a response itself, either a skip or an error. A
	 * non-null result means nothing has been written yet, and the caller must respond.
	 */
	private WhatsAppMensagem createMessage(JSONObject jsonBody, PrintWriter out) throws Exception {

		// Rewrites jsonBody in place before any field is read.
		emojiToDecimal(jsonBody);

		if (!jsonBody.getJSONObject("payload").has("_data")) {
			printErro("Nao consegui localizar a mensagem", out);
			return null;
		}

		JSONObject payload = jsonBody.getJSONObject("payload");
		JSONObject dataJson = payload.getJSONObject("_data");

		if (!dataJson.has("type")) {
			printErro("Nao consegui localizar o tipo de mensagem", out);
			return null;
		}

		if (!dataJson.has("id")) {
			printErro("Nao achei o ID", out);
			return null;
		}

		JSONObject idJson = dataJson.getJSONObject("id");
		String from = dataJson.getString("from");

		if (!from.contains("@c.us")) {
			printSucesso(out);
			return null;
		}

		from = from.replace("@c.us", "");
		String to = dataJson.getString("to");

		if (!to.contains("@c.us")) {
			printSucesso(out);
			return null;
		}

		to = to.replace("@c.us", "");

		WhatsAppConta conta = whatsappContaService.getContaByMoorseId(jsonBody.getString("session"));
		List<EstruturaUsuario> listaAtendente = eus.getByWhatsappConta(conta);

		EstruturaUsuario atendente;
		// An account with no linked users falls back to the master user of its structure.
		// Otherwise one user is drawn at random; with 3 users, the bounds 0 and 2 are passed.
		if (listaAtendente.isEmpty()) {
			atendente = eus.getMasterEstrutura(conta.getEstrutura());
		} else {
			atendente = listaAtendente
					.get(RandomUtil.getRandom(Integer.valueOf(0), Integer.valueOf(listaAtendente.size() - 1)));
		}

		WhatsApp w;

		// The conversation is keyed by the other party: when payload.fromMe is true the number
		// comes from "to", otherwise it comes from "from".
		if (payload.getBoolean("fromMe")) {
			w = whatsAppService.getByNumeroAndConta(to, conta);
		} else {
			w = whatsAppService.getByNumeroAndConta(from, conta);
		}

		if (w == null) {
			// A new contact is created in the ATENDENTE stage, and an existing one is moved to it
			// and saved, so every stored message puts the conversation in that stage.
			w = whatsAppService.criar(payload.getBoolean("fromMe") ? to : from, atendente, conta, WhatsAppEtapaEnum.ATENDENTE);
		} else {
			w.setEtapa(WhatsAppEtapaEnum.ATENDENTE);
			whatsAppService.save(w);
		}

		WhatsAppAtendimento whatsappAtendimento = whatsAppAtendimentoService.getAndCreate(w, null,
				WhatsAppEtapaEnum.ATENDENTE);

		WhatsAppMensagem m = new WhatsAppMensagem();
		m.setWhatsappAtendimento(whatsappAtendimento);
		// Any new message, sent or received, marks the session unread; the flag is persisted when
		// the session is saved further below.
		whatsappAtendimento.setLida(Boolean.FALSE);

		// The direction comes from _data.id.fromMe. Sent messages get ENVIADA plus a send time,
		// and received ones get RESPONDIDA with no send time.
		if (idJson.has("fromMe") && idJson.getBoolean("fromMe")) {
			m.setStatus(WhatsAppStatusEnum.ENVIADA);
			m.setDataHoraEnvio(LocalDateTime.now());
			m.setTipo(WhatsAppMensagemTipoEnum.ENVIADA);
		} else {
			m.setStatus(WhatsAppStatusEnum.RESPONDIDA);
			m.setTipo(WhatsAppMensagemTipoEnum.RECEBIDA);
		}

		m.setDataHoraCriacao(LocalDateTime.now());
		m.setEstruturaUsuario(atendente);
		String tipo = dataJson.getString("type");

		// Each media branch downloads mediaUrl through the gateway connection and streams it into
		// storage under a random UUID name. The storage key is then kept in fileName and urlFile.
		if (tipo.equals("audio") || tipo.equals("ptt")) {
			String mediaUrl = payload.getString("mediaUrl");
			String hash = HashUtil.getUUI() + ".ogg";

			ExternalConnection conexao = WahaConnection.getConnection();
			StorageUtil.uploadObjectInputStream(hash, "audio/ogg; codecs=opus",
					conexao.executeGet(mediaUrl).execute().getEntity().getContent());
			m.setContentTipo(WhatsAppContentTipoEnum.AUDIO);
			m.setFileName(hash);
			m.setContent("");
			m.setMessageId(idJson.getString("id"));
			m.setUrlFile(hash);
			m.setNomeOriginal(hash);
		} else if (tipo.equals("videoMessage")) {
			String mediaUrl = payload.getString("mediaUrl");
			String hash = HashUtil.getUUI() + ".mpeg";

			ExternalConnection conexao = WahaConnection.getConnection();
			StorageUtil.uploadObjectInputStream(hash, "video/mpeg",
					conexao.executeGet(mediaUrl).execute().getEntity().getContent());

			m.setContentTipo(WhatsAppContentTipoEnum.VIDEO);
			m.setFileName(hash);
			m.setContent("Video ");
			m.setMessageId(idJson.getString("id"));
			m.setUrlFile(hash);
			m.setNomeOriginal(hash);
		} else if (tipo.equals("chat")) {
			m.setContent(dataJson.getString("body"));
			m.setContentTipo(WhatsAppContentTipoEnum.TEXTO);
			m.setMessageId(idJson.getString("id"));
		} else if (tipo.equals("contactMessage")) {
			m.setContentTipo(WhatsAppContentTipoEnum.CONTATO);
			m.setMessageId(idJson.getString("id"));
		} else if (tipo.equals("image")) {
			String mediaUrl = payload.getString("mediaUrl");
			String hash = HashUtil.getUUI() + ".jpg";

			ExternalConnection conexao = WahaConnection.getConnection();
			StorageUtil.uploadObjectInputStream(hash, "image/jpeg",
					conexao.executeGet(mediaUrl).execute().getEntity().getContent());

			m.setContentTipo(WhatsAppContentTipoEnum.IMAGEM);
			m.setFileName(hash);
			m.setContent("");
			m.setMessageId(idJson.getString("id"));
			m.setUrlFile(hash);
			m.setNomeOriginal("");
		} else if(tipo.equals("document")) {
			// The storage key takes the extension of the original filename, while the display name
			// keeps that filename when it is not empty and otherwise falls back to the key.
			String fileName = dataJson.getString("filename");
			String extensao = FileUtil.getExtension(fileName);
			String mediaUrl = payload.getString("mediaUrl");
			
			String hash = HashUtil.getUUI() + extensao;
			ExternalConnection conexao = WahaConnection.getConnection();
			StorageUtil.uploadObjectInputStream(hash, FileUtil.getContentType(fileName),
					conexao.executeGet(mediaUrl).execute().getEntity().getContent());

			m.setContentTipo(WhatsAppContentTipoEnum.ARQUIVO);
			if(fileName != null && !fileName.isEmpty()) {
				m.setFileName(fileName);
			}
			else {
				m.setFileName(hash);
			}
			m.setContent("");
			m.setMessageId(idJson.getString("id"));
			m.setUrlFile(hash);
			m.setNomeOriginal("");
		} else {
			// Nothing is persisted for unrecognised types, although the contact and session have
			// already been created or updated above.
			printErro("Nao consegui entender o tipo da mensagem(documentMessage,imageMessage,conversation,audioMessage", out);
			return null;
		}

		// The saved instance supplies the session preview text and time. Saving the session also
		// persists the unread flag, and the creation is then logged with the message's initial
		// status before the broadcast.
		m = whatsappMessageService.saveMessage(m);
		whatsappAtendimento.setUltimaMensagem(m.getContent());
		whatsappAtendimento.setDataHoraUltimaMensagem(m.getDataHoraCriacao());
		whatsappAtendimento = whatsAppAtendimentoService.save(whatsappAtendimento);
		whatsAppControleService.gravarNova(m, m.getStatus());
		BroadcasterWhats.broadcast(whatsappAtendimento);

		return m;
	}

	/**
	 * Produces the same shape as printErro, with an empty erro string.
	 */
	private void printSucesso(PrintWriter out) {
		JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", true);
		jsonRetorno.put("erro", "");
		out.print(jsonRetorno.toString());
	}

	private void printErro(String msg, PrintWriter out) {
		JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", false);
		jsonRetorno.put("erro", msg);
		out.print(jsonRetorno.toString());
	}

	/**
	 * Converts emoji in the top-level content field to HTML decimal entities and blanks
	 * contactUser.name. Any exception is swallowed, so a failed conversion never stops the message
	 * from being created.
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

		}
	}

}
