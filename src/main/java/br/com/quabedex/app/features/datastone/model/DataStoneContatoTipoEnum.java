/*
 * Contact kinds that DataStoneProcessaService stores: CELULAR, FIXO and EMAIL.
 */
package br.com.quabedex.app.features.datastone.model;

public enum DataStoneContatoTipoEnum {
    CELULAR, FIXO, EMAIL
}
