/*
 * Three constants, E, OU and NAO, with no fields or methods.
 */
package br.com.quabedex.app.features.pedido.dto;

public enum TagOptionEnum {
	E, OU, NAO;

}
