/*
 * Serializable bean for one row of the pendency table. Every field is a String, including valor
 * and dataOcorrencia, so formatting happens before the setters are called, and any arithmetic or
 * date comparison needs parsing first.
 */
package br.com.quabedex.app.features.serasa.dto;

import java.io.Serializable;

/**
 * One financial pendency (or SPC entry) for the report's pendency table, kept as text.
 */
public class SerasaPendenciaDTO implements Serializable {

  private static final long serialVersionUID = 1L;
  private String contrato;
  private String dataOcorrencia;
  private String origem;
  private String titulo;
  /**
   * Amount kept as text, so totals need each value parsed back to a number.
   */
  private String valor;

  public String getContrato() {
    return contrato;
  }

  public void setContrato(String contrato) {
    this.contrato = contrato;
  }

  public String getDataOcorrencia() {
    return dataOcorrencia;
  }

  public void setDataOcorrencia(String dataOcorrencia) {
    this.dataOcorrencia = dataOcorrencia;
  }

  public String getOrigem() {
    return origem;
  }

  public void setOrigem(String origem) {
    this.origem = origem;
  }

  public String getTitulo() {
    return titulo;
  }

  public void setTitulo(String titulo) {
    this.titulo = titulo;
  }

  public String getValor() {
    return valor;
  }

  public void setValor(String valor) {
    this.valor = valor;
  }

}
