/*
 * Three value kinds for a custom field: numeric, text and date.
 */
package br.com.quabedex.app.features.customfields.model;

public enum TipoCampoEnum {
	NUMERIC, STRING, DATE;
}
