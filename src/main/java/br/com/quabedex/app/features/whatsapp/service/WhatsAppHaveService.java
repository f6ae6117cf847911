package br.com.quabedex.app.features.whatsapp.service;

import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppHaveRepository;
import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WhatsAppHaveService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private WhatsAppHaveRepository repository;

	@Autowired
	private WhatsAppMoorseApi api;

	public boolean have(String numero) {
		WhatsAppHave w = this.getHave(numero);
		if (w == null) {
			return false;
		}
		return w.getHave();
	}

	public WhatsAppHave getHave(String numero) {
		return this.getHave(numero, false);
	}

	/**
	 * Builds a record marked as having WhatsApp for any input without persisting it. It returns
	 * null only if normalizing the number throws.
	 */
	public WhatsAppHave getHave(String numero, boolean force) {

		try {
			
			numero = StringUtil.numbersOnly(numero);
			
			// prefixes the Brazilian country code when missing
			if(!numero.startsWith("55") || numero.length() <12) {
				// For example, "11987654321" (11 digits) becomes "5511987654321". A number
				// starting with 55 but shorter than 12 digits is prefixed too: "5591234567"
				// becomes "555591234567".
				numero = "55"+numero;
			}

			WhatsAppHave wh = new WhatsAppHave();
			wh.setHave(Boolean.TRUE);
			wh.setDataHora(LocalDateTime.now());
			wh.setNumero(numero);
			wh.setNumeroWhats(numero);
			return wh;

		} catch (Exception e) {
			return null;
		}

	}

}
