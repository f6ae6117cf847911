/*
 * Input kinds for ListField, choosing its splitting and validation rules.
 */
package br.com.quabedex.app.components;

/**
 * ListFieldTypeEnum
 *
 */
public enum ListFieldTypeEnum {
    GENERIC_STRING, GENERIC_NUMBER, CPF_CNPJ, CEP, EMAIL, TELEFONE
}
