/*
 * Confirmation kinds, stored by name in UsuarioConfirmacao.tipo.
 */
package br.com.quabedex.app.features.usuario.model;

public enum UsuarioConfirmacaoTipoEnum {
CODIGO_VERIFICACAO,
EMAIL,
EMAIL_ALTERNATIVO,
TELEFONE,
TELEFONE_ALTERNATIVO
}
