/*
 * Three profile constants; ordinals follow declaration order.
 */
package br.com.quabedex.app.features.usuario.model;

public enum UsuarioPerfilEnum {
COMERCIAL,
PROPRIETARIO,
ADMINISTRATIVO
}
