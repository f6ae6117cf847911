/*
 * Applies a delivery-status notice (sent, received or read) to a stored outgoing message.
 * controlar checks that the account contact exists and waits through getMsg until the message
 * record is found. It pauses received and read notices, then under a lock reloads the message,
 * stamps the matching date, records the change through the control service, moves the status
 * forward only and saves. The result is the message's atendimento, which the caller broadcasts.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.commons.SleepUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import java.io.Serializable;

import org.json.JSONObject;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppStatusService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppService whatsAppService;

	@Autowired
	private WhatsAppControleService whatsAppControleService;

	@Autowired
	private WhatsAppContaService whatsappContaService;

	@Autowired
	private WhatsAppMensagemService whatsAppMensagemService;

	/**
	 * Returns null on every path that cannot apply the notice, including a missing "to" key or an
	 * unknown status name; their exceptions are caught and logged here rather than thrown.
	 */
	public WhatsAppAtendimento controlar(JSONObject json) {
		try {
			if (!json.has("integrationId") || !json.has("status")) {
				return null;
			}
			WhatsAppConta conta = whatsappContaService.getContaByMoorseId(json.getString("integrationId"));
			WhatsApp w = whatsAppService.getByNumeroAndConta(json.getString("to"), conta);
			if (w == null) {
				return null;
			}
			WhatsAppMensagem wm = getMsg(json);
			if (wm == null) {
				return null;
			}
			// Received notices wait 500 ms and read notices 1 s, while sent notices go straight
			// on, so when all three arrive together they tend to be applied in sent, received,
			// read order.
			WhatsAppStatusEnum status = WhatsAppStatusEnum.valueOf(json.getString("status"));
			if (status.equals(WhatsAppStatusEnum.RECEBIDA)) {
				SleepUtil.inMiliseconds(500);
			} else if (status.equals(WhatsAppStatusEnum.LIDA)) {
				SleepUtil.inSeconds(1);
			}
			// The lock is on this singleton bean, so status notices are applied one at a time and
			// the reload, stamp and save never interleave.
			synchronized (this) {
				// Reloaded after the pause so changes saved by another notice are kept.
				wm = whatsAppMensagemService.getByMessageId(json.getString("id"));
				if (wm == null) {
					return null;
				}
				if (status.equals(WhatsAppStatusEnum.ENVIADA)) {
					wm.setDataHoraEnvio(DateTimeUtil.timeStampToDate(json.getString("sendDate")));
				} else if (status.equals(WhatsAppStatusEnum.RECEBIDA)) {
					wm.setDataHoraRecebimento(DateTimeUtil.timeStampToDate(json.getString("receivedDate")));
				} else if(status.equals(WhatsAppStatusEnum.LIDA)) {
					wm.setDataHoraLeitura(DateTimeUtil.timeStampToDate(json.getString("readDate")));
				} else {
					return null;
				}
				// The change is recorded for every accepted notice, even when the status check
				// below leaves the stored status as it was.
				whatsAppControleService.gravarAlteracao(wm, status);
				// Only forward: a notice delayed by the random pauses does not take a read message back.
				if (WhatsAppStatusEnum.getStatusPosition(wm.getStatus()) < WhatsAppStatusEnum.getStatusPosition(status)) {
					wm.setStatus(status);
				}
				return whatsAppMensagemService.saveMessage(wm).getWhatsappAtendimento();
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(WhatsAppStatusService.class).error("WHATSAPP ERRO, recebi notificacao mas deu erro " + e.getMessage());
		}
		return null;
	}

	/**
	 * Polls by message id up to five times with a 2 s sleep after each miss, so a notice that
	 * arrives before its message is saved waits about 10 s before giving up with null.
	 */
	private WhatsAppMensagem getMsg(JSONObject json) {
		int retry = 0;
		if (!json.has("id")) {
			return null;
		}
		while (retry < 5) {
			WhatsAppMensagem msg = whatsAppMensagemService.getByMessageId(json.getString("id"));
			if (msg != null) {
				return msg;
			}
			retry++;
			SleepUtil.inSeconds(2);
		}
		return null;
	}
}
