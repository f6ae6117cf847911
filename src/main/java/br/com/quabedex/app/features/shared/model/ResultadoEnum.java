/*
 * Outcome of processing: not yet processed, success or error.
 */
package br.com.quabedex.app.features.shared.model;

public enum ResultadoEnum {
    NAO_PROCESSADO, SUCESSO, ERRO;
}
