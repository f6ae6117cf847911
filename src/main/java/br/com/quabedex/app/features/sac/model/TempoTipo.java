/*
 * Enumerates fixed time limits, each carrying a display label and its limit in hours for callers
 * to read.
 */
package br.com.quabedex.app.features.sac.model;

public enum TempoTipo {
  ATE_2_HORAS("At\u00e9 2 horas", 2), ATE_12_HORAS("At\u00e9 12 horas", 12), ATE_24_HORAS("At\u00e9 24 horas", 24),
  ATE_48_HORAS("At\u00e9 48 horas", 48), ATE_72_HORAS("At\u00e9 72 horas", 72), ATE_5_DIAS("At\u00e9 5 dias", 120),
  ATE_10_DIAS("At\u00e9 10 dias", 240), ATE_30_DIAS("At\u00e9 30 dias", 720), ATE_60_DIAS("At\u00e9 60 dias", 1440);

  private final String label;
  /**
   * Always in hours, even for the day entries: ATE_5_DIAS holds 120, that is 5 × 24.
   */
  private final Integer horas;

  TempoTipo(String label, Integer horas) {
    this.label = label;
    this.horas = horas;
  }

  public String getLabel() {
    return label;
  }
  
  public Integer getHoras() {
    return horas;
  }

}
