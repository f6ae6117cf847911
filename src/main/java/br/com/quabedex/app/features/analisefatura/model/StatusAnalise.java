/*
 * Four analysis states, persisted by name through AnaliseFatura and its DTO.
 */
package br.com.quabedex.app.features.analisefatura.model;

public enum StatusAnalise {

AGUARDANDO, PROCESSANDO, FINALIZADA, ERRO;

}
