/*
 * Locality types keyed by single letters; getByLetter returns the constant whose letter equals the
 * argument.
 */
package br.com.quabedex.app.features.cep.model;

public enum CepTipoLocalidadeEnum {
	
	DISTRITO("D"), MUNICIPIO("M"), POVOADO("P");

	private final String value;
	
	CepTipoLocalidadeEnum(final String newValue) {
        value = newValue;
    }
	public String getValue() {
	    return value;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "m", or a null argument, yields null.
	 */
	public static CepTipoLocalidadeEnum getByLetter(String letra) {
		for(CepTipoLocalidadeEnum tipoLocalidade : CepTipoLocalidadeEnum.values()) {
			if(tipoLocalidade.getValue().equals(letra)) {
				return tipoLocalidade;
			}
		}
		return null;
	}

}
