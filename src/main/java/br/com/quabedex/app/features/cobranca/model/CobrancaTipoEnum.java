/*
 * Payment methods an invoice can be issued with; CobrancaFatura.tipo stores the value by name.
 */
package br.com.quabedex.app.features.cobranca.model;

public enum CobrancaTipoEnum {
   PIX,
   BOLETO
}
