/*
 * Payment state, which is either PAGO or PENDENTE.
 */
package br.com.quabedex.app.features.shared.model;

public enum SituacaoPagamentoEnum {
    PAGO, PENDENTE;
}
