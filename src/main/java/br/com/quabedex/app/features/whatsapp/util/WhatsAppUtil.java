package br.com.quabedex.app.features.whatsapp.util;

import br.com.quabedex.commons.StringUtil;

import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class WhatsAppUtil implements Serializable {

	private static final long serialVersionUID = 1L;

	public static String getWhatsNumber(String telefone, String msg) {
		telefone = StringUtil.numbersOnly(telefone);

		// A message of only whitespace counts as blank, so the link carries no text query.
		if (msg.isBlank()) {
			return "https://wa.me/55" + telefone;
		} else {
			// URLEncoder form-encodes spaces as "+", so they are turned into %20; a literal plus
			// was already encoded as %2B. For example, "Olá mundo" becomes "Ol%C3%A1%20mundo".
			return "https://wa.me/55" + telefone + "?text=" + URLEncoder.encode(msg, StandardCharsets.UTF_8).replace("+", "%20");
		}
	}
	
	public static String getLink(String tel, String msg) {
		return "<a href=\"" + escapeAttribute(WhatsAppUtil.getWhatsNumber(tel, msg)) + "\" data-toggle=\"tooltip\" " + "target=\"_blank\" "
				+ "title=\"Abrir WhatsApp\"><img src=\"images/whats20.png\"></a>";
	}

	/**
	 * The ampersand is replaced first so that the entities added by the later replacements are not
	 * escaped again.
	 */
	private static String escapeAttribute(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;")
				.replace(">", "&gt;");
	}

}
