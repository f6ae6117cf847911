/*
 * Serializable holder for one protest record, keeping its dataProtesto, valor and cartorio values
 * all as plain strings behind getters and setters.
 */
package br.com.quabedex.app.features.serasa.dto;

import java.io.Serializable;

public class SerasaProtestoDTO implements Serializable {

  private static final long serialVersionUID = 1L;
  private String dataProtesto;
  /**
   * Stored as text without a currency sign; SerasaReport adds the "R$ " prefix when it prints this
   * value.
   */
  private String valor;
  private String cartorio;

  public String getDataProtesto() {
    return dataProtesto;
  }

  public void setDataProtesto(String dataProtesto) {
    this.dataProtesto = dataProtesto;
  }

  public String getValor() {
    return valor;
  }

  public void setValor(String valor) {
    this.valor = valor;
  }

  public String getCartorio() {
    return cartorio;
  }

  public void setCartorio(String cartorio) {
    this.cartorio = cartorio;
  }

}
