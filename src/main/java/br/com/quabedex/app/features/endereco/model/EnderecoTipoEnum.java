/*
 * Kinds of address; EnderecoView stamps one onto each Endereco it returns.
 */
package br.com.quabedex.app.features.endereco.model;

public enum EnderecoTipoEnum {
    COBRANCA, COMERCIAL, RECEITA_FEDERAL, INSTALACAO;
}
