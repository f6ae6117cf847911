/*
 * Declares a package-private enum of seven constants with no fields or methods.
 */
package br.com.quabedex.app.features.pedido.view.atividade;

enum MovimentacaoEnum {
	ALTERAR_USUARIO, ALTERAR_ETAPA, ALTERAR_TAGS , ALTERAR_DATA, EXPORTAR, EXPORTAR_MOVIMENTACAO, EXPORTAR_STATUS;
}
