/*
 * Two module values under which custom fields are grouped.
 */
package br.com.quabedex.app.features.customfields.model;

public enum ModuloEnum {
	CLIENTE, ATIVIDADE;
}
