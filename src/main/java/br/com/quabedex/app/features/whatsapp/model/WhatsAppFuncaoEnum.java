/*
 * Three funcao values with two lookups: by a free-text reply and by a numeric id.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.commons.StringUtil;

public enum WhatsAppFuncaoEnum {
	
	SOCIO,
	COLABORADOR,
	OUTROS;

	/**
	 * Failures from normalize or toUpperCase propagate, because they run outside the try. Only a
	 * valueOf mismatch returns null.
	 */
	public static WhatsAppFuncaoEnum getByResposta(String resposta) {
		resposta = StringUtil.normalize(resposta).toUpperCase();
		try {
			return valueOf(resposta);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Maps 1, 2 and 3 in declaration order, and any other id to null. A null id throws when it is
	 * unboxed.
	 */
	public static WhatsAppFuncaoEnum getById(Integer id) {
		if(id == 1) { return WhatsAppFuncaoEnum.SOCIO; }
		if(id == 2) { return WhatsAppFuncaoEnum.COLABORADOR; }
		if(id == 3) { return WhatsAppFuncaoEnum.OUTROS; }
		return null;
	}

}
