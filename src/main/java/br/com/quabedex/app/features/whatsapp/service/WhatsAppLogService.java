/*
 * Persists WhatsApp message events as WhatsAppLog rows, either as built by the caller or mapped
 * from a JSON payload.
 */
package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppLog;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppLogRepository;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppLogService implements Serializable{

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppLogRepository repository;
	
	public void gravar(WhatsAppLog log) {
		this.repository.save(log);
	}
	
	/**
	 * Each known key is copied when present; otherwise a fixed placeholder text is stored, so none
	 * of these fields is left null. The full payload is kept in json, and the save time is taken
	 * from the local clock.
	 */
	public void gravar(JSONObject j) {
		WhatsAppLog l = new WhatsAppLog();
		l.setContent(j.has("content") ? j.getString("content") : "sem conteudo");
		l.setDataHoraEnvio(j.has("sendDate") ? j.getString("sendDate") : "Sem data envio");
		l.setDataHoraLeitura(j.has("readDate") ? j.getString("readDate") : "Sem data leitura");
		l.setDataHoraRecebimento(j.has("receivedDate") ? j.getString("receivedDate") : "Sem data recebimento");
		l.setMensageId(j.has("id") ? j.getString("id") : "sem id");
		l.setStatus(j.has("status") ? j.getString("status") : "sem status");
		l.setOrigem(j.has("from") ? j.getString("from") : "sem origem");
		l.setDestino(j.has("to") ? j.getString("to") : "sem destino");
		l.setJson(j.toString());
		l.setDataHoraGravacao(LocalDateTime.now());
		
		this.repository.save(l);
		
	}
	
}
