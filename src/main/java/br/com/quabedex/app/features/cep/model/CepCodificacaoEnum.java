/*
 * Three CEP coding kinds, each bound to a fixed integer code; getById maps a code back to its
 * constant.
 */
package br.com.quabedex.app.features.cep.model;

public enum CepCodificacaoEnum {
	
	CEP_GERAL(0), CEP_DE_RUA(1), DISTRITO_OU_POVOADO(2);

	private final int value;
	
	CepCodificacaoEnum(final int newValue) {
        value = newValue;
    }
	public int getValue() {
	    return value;
	}
	
	/**
	 * Linear scan of values(); an unmatched id such as 5 yields null.
	 */
	public static CepCodificacaoEnum getById(Integer id) {
		for(CepCodificacaoEnum codificacao : CepCodificacaoEnum.values()) {
			if(codificacao.getValue() == id.intValue()) {
				return codificacao;
			}
		}
		return null;
	}
}
