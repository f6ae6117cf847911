/*
 * Telecom carriers as constants, with OUTRA for any carrier not listed.
 */
package br.com.quabedex.app.features.shared.model;

public enum OperadoraEnum {
    ALGAR, CLARO, EMBRATEL, INTELIG, NET, NEXTEL, OI, TELEFONICA, TIM, VIVO, OUTRA;
}
