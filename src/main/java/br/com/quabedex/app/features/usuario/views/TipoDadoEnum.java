/*
 * Package-private enum with just two constants, EMAIL and TELEFONE, and no fields or methods.
 */
package br.com.quabedex.app.features.usuario.views;

enum TipoDadoEnum {
	EMAIL, TELEFONE
}
