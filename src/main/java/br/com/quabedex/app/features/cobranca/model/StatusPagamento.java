/*
 * Lifecycle states of an invoice; native queries match EM_ABERTO and CANCELADO as literal strings.
 */
package br.com.quabedex.app.features.cobranca.model;

public enum StatusPagamento {
    EM_ABERTO,
    PAGO_INTEGRAL,
    PAGO_PARCIAL,
    BAIXA_MANUAL,
    CANCELADO
}
