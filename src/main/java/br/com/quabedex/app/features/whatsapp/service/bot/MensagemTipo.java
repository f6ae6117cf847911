/*
 * Holds three strings, iconePositon, texto and numeralString. The constructor sets all three
 * together, and each getter and setter pair reads or replaces one of them on its own. Nothing is
 * validated, so a null is kept as given.
 */
package br.com.quabedex.app.features.whatsapp.service.bot;

class MensagemTipo {

  private String iconePositon;
  private String texto;
  private String numeralString;

  public MensagemTipo(String iconePositon, String texto, String numeralString) {
    this.iconePositon = iconePositon;
    this.texto = texto;
    this.numeralString = numeralString;
  }

  public String getIconePositon() {
    return iconePositon;
  }

  public void setIconePositon(String iconePositon) {
    this.iconePositon = iconePositon;
  }

  public String getTexto() {
    return texto;
  }

  public void setTexto(String texto) {
    this.texto = texto;
  }

  public String getNumeralString() {
    return numeralString;
  }

  public void setNumeralString(String numeralString) {
    this.numeralString = numeralString;
  }

}
