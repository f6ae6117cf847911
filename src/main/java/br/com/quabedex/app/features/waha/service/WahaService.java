package br.com.quabedex.app.features.waha.service;

import br.com.quabedex.app.features.broadcast.service.BroadcastWhatsQrcode;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.integreation.conexaoExterna.method.Request;

import java.io.Serializable;
import java.util.function.Consumer;

import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Manages the WAHA session of a NEO WhatsApp account (session name = the account's mooseId): status,
 * create/update with the webhook, start/stop and the QR code to pair the phone.
 */
@Service
public class WahaService implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String SCAN_QR_CODE = "SCAN_QR_CODE";

	/**
	 * Session status (STOPPED, STARTING, SCAN_QR_CODE, WORKING, FAILED), or null when the session does not exist.
	 */
	public String getStatusSession(String session) throws Exception {
		Request r = WahaConnection.getConnection().executeGet("/api/sessions/" + session);
		try {
			if (r.getHttpStatus() == 404) {
				return null;
			}
			String resposta = r.toJsonString();
			if (r.getHttpStatus() >= 400) {
				throw new BusinessException("WAHA respondeu " + r.getHttpStatus() + " " + resposta);
			}
			return new JSONObject(resposta).getString("status");
		} finally {
			r.releaseConnection();
		}
	}

	/**
	 * The WhatsApp number (digits, without @c.us) registered for the phone, or null when it has no
	 * WhatsApp, asked through the session.
	 */
	public String checkNumber(String session, String numero) throws Exception {
		Request r = WahaConnection.getConnection()
				.executeGet("/api/contacts/check-exists?phone=" + numero + "&session=" + session);
		try {
			String resposta = r.toJsonString();
			if (r.getHttpStatus() >= 400) {
				throw new BusinessException("WAHA respondeu " + r.getHttpStatus() + " " + resposta);
			}
			JSONObject json = new JSONObject(resposta);
			return json.optBoolean("numberExists") ? json.getString("chatId").replace("@c.us", "") : null;
		} finally {
			r.releaseConnection();
		}
	}

	/**
	 * Creates (and starts) the account's session, or updates it when it exists, sending the messages and
	 * their acks to the webhook URL.
	 */
	public void saveSession(WhatsAppConta conta, EstruturaUsuario eu, String webhookUrl) throws Exception {
		JSONObject webhook = new JSONObject().put("url", webhookUrl)
				.put("events", new JSONArray().put("message").put("message.ack"));
		JSONObject config = new JSONObject().put("webhooks", new JSONArray().put(webhook));
		if (eu != null && eu.getId() != null) {
			config.put("metadata", new JSONObject().put("estruturaUsuarioId", eu.getId().toString()));
		}
		JSONObject body = new JSONObject().put("name", conta.getMooseId()).put("config", config);
		Request r;
		if (getStatusSession(conta.getMooseId()) == null) {
			r = WahaConnection.getConnection().setJsonParameters(body.put("start", true)).executePost("/api/sessions");
		} else {
			r = WahaConnection.getConnection().setJsonParameters(body).executePut("/api/sessions/" + conta.getMooseId());
		}
		check(r);
	}

	/**
	 * Runs a session action such as "start" or "stop".
	 */
	public void changeStatusSession(String session, String acao) throws Exception {
		check(WahaConnection.getConnection().executePost("/api/sessions/" + session + "/" + acao));
	}

	/**
	 * The PNG of the QR code that pairs the phone with the session (only while SCAN_QR_CODE).
	 */
	public byte[] getQrcode(String session) throws Exception {
		Request r = WahaConnection.getConnection().addHeader("Accept", "image/png")
				.executeGet("/api/" + session + "/auth/qr?format=image");
		try {
			if (r.getHttpStatus() >= 400) {
				throw new BusinessException("WAHA respondeu " + r.getHttpStatus() + " " + r.toJsonString());
			}
			return EntityUtils.toByteArray(r.getEntity());
		} finally {
			r.releaseConnection();
		}
	}

	/**
	 * When the account's session waits for pairing, tells the listener (true) at once; when it is still
	 * starting, waits for it and then publishes the account on BroadcastWhatsQrcode, reaching every open
	 * screen of the account's users.
	 */
	@Async("asyncDefault")
	public void dispatchQrcode(WhatsAppConta conta, Consumer<Boolean> listener) {
		try {
			String status = getStatusSession(conta.getMooseId());
			if (SCAN_QR_CODE.equals(status)) {
				listener.accept(Boolean.TRUE);
				return;
			}
			for (int i = 0; i < 12 && "STARTING".equals(status); i++) {
				SleepUtil.inSeconds(5);
				status = getStatusSession(conta.getMooseId());
			}
			if (SCAN_QR_CODE.equals(status)) {
				BroadcastWhatsQrcode.broadcast(conta);
			}
		} catch (Exception e) {
			// WAHA unreachable: nothing to show.
		}
	}

	private void check(Request r) throws Exception {
		try {
			if (r.getHttpStatus() >= 400) {
				throw new BusinessException("WAHA respondeu " + r.getHttpStatus() + " " + r.toJsonString());
			}
		} finally {
			r.releaseConnection();
		}
	}

}
