/*
 * Kinds of email activity, stored by name in EmailAtividade.tipo.
 */
package br.com.quabedex.app.features.email.model;

public enum EmailAtividadeTipoEnum {
	ATIVIDADE,
	CLIENTES;
}
