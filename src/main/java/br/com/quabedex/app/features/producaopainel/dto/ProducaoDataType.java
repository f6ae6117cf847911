/*
 * Enum whose two constants each carry a display string; Java serialization writes only the
 * constant name, not that string.
 */
package br.com.quabedex.app.features.producaopainel.dto;

import java.io.Serializable;

public enum ProducaoDataType implements Serializable {

    QUANTIDADE("Quantidade"),
    VALOR("Valor");

    private final String value;

    ProducaoDataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
