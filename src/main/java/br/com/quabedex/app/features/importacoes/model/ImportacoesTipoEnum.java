/*
 * Names the import kinds that ImportacoesService dispatches on and that the repository filters by.
 */
package br.com.quabedex.app.features.importacoes.model;

public enum ImportacoesTipoEnum {
  VIVO_MVP,
  VIVO_MOVEL,
  VIVO_MOVEL_STATUS,
  VIVO_COTACAO_STATUS,
  VIVO_FIXA,
  VIVO_AVANCADA
}
