/*
 * Three process kinds as constants: CNPJ, CPF and CEP_NUMERO.
 */
package br.com.quabedex.app.features.shared.model;

public enum TipoProcessoEnum {
    CNPJ, CPF, CEP_NUMERO;
}
