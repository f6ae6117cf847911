/*
 * Process states from queued through processing to finished, with or without errors.
 */
package br.com.quabedex.app.features.shared.model;

public enum StatusProcessoEnum {
    NA_FILA, PROCESSANDO, FINALIZADO, FINALIZADO_COM_ERRO;
}
