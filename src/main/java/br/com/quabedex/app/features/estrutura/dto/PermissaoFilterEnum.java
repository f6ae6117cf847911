/*
 * Three bare constants naming a permission filter choice, with no attached data.
 */
package br.com.quabedex.app.features.estrutura.dto;

public enum PermissaoFilterEnum {
    TODOS,
    COM_PERMISSAO,
    SEM_PERMISSAO
}
