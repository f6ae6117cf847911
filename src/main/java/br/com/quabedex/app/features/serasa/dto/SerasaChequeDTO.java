/*
 * Serializable bean for one row of the cheque table. Only quantidade is numeric; the other fields
 * are preformatted strings, so no date or bank parsing happens here.
 */
package br.com.quabedex.app.features.serasa.dto;

import java.io.Serializable;

/**
 * One bounced-cheque (CCF) entry for the report's cheque table, kept as text.
 */
public class SerasaChequeDTO implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Boxed Integer, so null can mean that no count was given, which is different from zero.
   */
  private Integer quantidade;
  private String banco;
  private String agencia;
  /**
   * Date kept as text, so sorting on it compares strings and not dates.
   */
  private String data;
  private String motivo;

  public Integer getQuantidade() {
    return quantidade;
  }

  public void setQuantidade(Integer quantidade) {
    this.quantidade = quantidade;
  }

  public String getBanco() {
    return banco;
  }

  public void setBanco(String banco) {
    this.banco = banco;
  }

  public String getAgencia() {
    return agencia;
  }

  public void setAgencia(String agencia) {
    this.agencia = agencia;
  }

  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  public String getMotivo() {
    return motivo;
  }

  public void setMotivo(String motivo) {
    this.motivo = motivo;
  }

}
