/*
 * Invoice states, stored by ordinal. Reordering the constants changes what stored rows mean.
 */
package br.com.quabedex.app.features.creditos.model;

public enum CreditosFaturaStatusEnum {
    EM_ABERTO, PAGO, CANCELADA
}
