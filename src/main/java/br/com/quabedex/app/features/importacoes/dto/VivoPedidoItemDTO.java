/*
 * Holds one line item of an imported order, covering line identity, plan, package, device,
 * quantity, monetary values, optional service columns, portability dates and donor operator.
 * Nearly every field is kept as text exactly as read, with no parsing or validation here. The
 * class declares no equals or hashCode, so two items with identical fields are still distinct
 * objects in the order's item set.
 */
package br.com.quabedex.app.features.importacoes.dto;

import java.io.Serializable;
import java.time.LocalDate;

public class VivoPedidoItemDTO implements Serializable {

  private static final long serialVersionUID = 1L;
  private String tipo;
  private String ddd;
  private String numeroLinha;
  private String statusLinha;
  private String plano;
  private String pacote;
  private String aparelho;
  /**
   * Kept as text, so nothing here checks that it is numeric; callers that need a count must parse
   * it.
   */
  private String quantidade;
  /**
   * Primitive, so it defaults to false when never set.
   */
  private boolean migracao;
  /**
   * Boxed Double, so it can be null; unboxing it into a double when it is null throws
   * NullPointerException.
   */
  private Double valor;
  private Double valorAparelho;
  private String gestaoEquipe;
  /**
   * These service and insurance columns are plain strings, not booleans, so whatever value the
   * source carried is stored unchanged.
   */
  private String presencaDigital;
  private String office365;
  private String vpol;
  private String vgi;
  private String apontador;
  private String oneDrive;
  private String segProtecao;
  private String segMult;
  /**
   * LocalDate carries no time or zone, so only the calendar day is kept.
   */
  private LocalDate dataPortabilidade;
  private LocalDate dataAtualizacao;
  private String operadoraDoadora;

  public String getPacote() {
    return pacote;
  }

  public void setPacote(String pacote) {
    this.pacote = pacote;
  }

  public LocalDate getDataPortabilidade() {
    return dataPortabilidade;
  }

  public void setDataPortabilidade(LocalDate dataPortabilidade) {
    this.dataPortabilidade = dataPortabilidade;
  }

  public LocalDate getDataAtualizacao() {
    return dataAtualizacao;
  }

  public void setDataAtualizacao(LocalDate dataAtualizacao) {
    this.dataAtualizacao = dataAtualizacao;
  }

  public String getOperadoraDoadora() {
    return operadoraDoadora;
  }

  public void setOperadoraDoadora(String operadoraDoadora) {
    this.operadoraDoadora = operadoraDoadora;
  }

  public String getGestaoEquipe() {
    return gestaoEquipe;
  }

  public void setGestaoEquipe(String gestaoEquipe) {
    this.gestaoEquipe = gestaoEquipe;
  }

  public String getPresencaDigital() {
    return presencaDigital;
  }

  public void setPresencaDigital(String presencaDigital) {
    this.presencaDigital = presencaDigital;
  }

  public String getOffice365() {
    return office365;
  }

  public void setOffice365(String office365) {
    this.office365 = office365;
  }

  public String getVpol() {
    return vpol;
  }

  public void setVpol(String vpol) {
    this.vpol = vpol;
  }

  public String getVgi() {
    return vgi;
  }

  public void setVgi(String vgi) {
    this.vgi = vgi;
  }

  public String getApontador() {
    return apontador;
  }

  public void setApontador(String apontador) {
    this.apontador = apontador;
  }

  public String getOneDrive() {
    return oneDrive;
  }

  public void setOneDrive(String oneDrive) {
    this.oneDrive = oneDrive;
  }

  public String getSegProtecao() {
    return segProtecao;
  }

  public void setSegProtecao(String segProtecao) {
    this.segProtecao = segProtecao;
  }

  public String getSegMult() {
    return segMult;
  }

  public void setSegMult(String segMult) {
    this.segMult = segMult;
  }

  public Double getValorAparelho() {
    return valorAparelho;
  }

  public void setValorAparelho(Double valorAparelho) {
    this.valorAparelho = valorAparelho;
  }

  public String getTipo() {
    return tipo;
  }

  public void setTipo(String tipo) {
    this.tipo = tipo;
  }

  public String getDdd() {
    return ddd;
  }

  /**
   * The parameter is named DDD in upper case, but it is stored in the lower-case ddd field read by
   * getDdd.
   */
  public void setDdd(String DDD) {
    this.ddd = DDD;
  }

  public String getNumeroLinha() {
    return numeroLinha;
  }

  public void setNumeroLinha(String numeroLinha) {
    this.numeroLinha = numeroLinha;
  }

  public String getStatusLinha() {
    return statusLinha;
  }

  public void setStatusLinha(String statusLinha) {
    this.statusLinha = statusLinha;
  }

  public String getPlano() {
    return plano;
  }

  public void setPlano(String plano) {
    this.plano = plano;
  }

  public String getAparelho() {
    return aparelho;
  }

  public void setAparelho(String aparelho) {
    this.aparelho = aparelho;
  }

  public String getQuantidade() {
    return quantidade;
  }

  public void setQuantidade(String quantidade) {
    this.quantidade = quantidade;
  }

  public boolean isMigracao() {
    return migracao;
  }

  public void setMigracao(boolean migracao) {
    this.migracao = migracao;
  }

  public Double getValor() {
    return valor;
  }

  public void setValor(Double valor) {
    this.valor = valor;
  }

}
