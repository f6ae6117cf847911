/*
 * Channels through which a confirmation can be sent.
 */
package br.com.quabedex.app.features.usuario.model;

public enum UsuarioConfirmacaoTipoEnvioEnum {
	WHATSAPP,
	SMS,
	EMAIL
}
