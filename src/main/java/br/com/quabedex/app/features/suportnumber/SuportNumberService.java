package br.com.quabedex.app.features.suportnumber;

import br.com.quabedex.app.features.cobranca.model.ProprietarioEnum;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;

import java.io.Serializable;

import org.springframework.stereotype.Service;

/**
 * The WhatsApp support number of each subscription owner: env SUPORTE_WHATS_&lt;PROPRIETARIO&gt;
 * (digits with country code), falling back to the number the code shows today.
 */
@Service
public class SuportNumberService implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String PADRAO = "550000000000";

	/**
	 * Digits only, with country code, as wa.me expects.
	 */
	public String getForWhats(ProprietarioEnum proprietario) {
		String numero = proprietario == null ? null : EnvironmentVariables.getValue("SUPORTE_WHATS_" + proprietario.name());
		return numero == null || numero.isBlank() ? PADRAO : numero.replaceAll("\\D", "");
	}

	/**
	 * The same number for reading, e.g. (11) 98765-4321.
	 */
	public String getFormmated(ProprietarioEnum proprietario) {
		return TelefoneUtil.formatar(getForWhats(proprietario));
	}

}
