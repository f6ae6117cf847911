/*
 * Four constants with no stored values or methods.
 */
package br.com.quabedex.app.features.estrutura.model;

public enum EstruturaTipoGatewayAtivoEnum {
    VINDI,
    PAYPAL,
    PAGSEGURO,
    MERCAOPAGO;

}
