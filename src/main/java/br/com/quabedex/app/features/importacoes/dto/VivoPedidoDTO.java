/*
 * Holds one imported order as a serializable value: order and simulation identifiers, client data,
 * status fields, two dates, a flag and the set of line items that belong to the order. Equality
 * and hashing use only numeroPedidoVivocorp, numeroSimulacao and cotacao. So two instances that
 * agree on those three count as one element in a hash set or map key, even when every other field
 * differs.
 */
package br.com.quabedex.app.features.importacoes.dto;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;
import java.util.Set;

public class VivoPedidoDTO implements Serializable {

  private static final long serialVersionUID = 1L;
  private String origem;
  private String numeroPedidoVivocorp;
  private String adabas;
  private String cpfCnpj;
  private String nomeCliente;
  private String numero;
  private String status;
  private String notaFiscal;
  private String numeroSimulacao;
  private String statusSimulacao;
  private String vendedor;
  private LocalDate dataInput;
  private LocalDate dataAtualizacao;
  private String cotacao;
  /**
   * A primitive boolean, so it reads false until setCnpjFresh is called.
   */
  private boolean cnpjFresh;
  /**
   * Stays null until setItens is called. The item class does not override equals or hashCode, so
   * this set tells items apart by object identity.
   */
  private Set<VivoPedidoItemDTO> itens;

  public String getOrigem() {
    return origem;
  }

  public void setOrigem(String origem) {
    this.origem = origem;
  }

  public String getNumeroPedidoVivocorp() {
    return numeroPedidoVivocorp;
  }

  public void setNumeroPedidoVivocorp(String numeroPedidoVivocorp) {
    this.numeroPedidoVivocorp = numeroPedidoVivocorp;
  }

  public String getAdabas() {
    return adabas;
  }

  public void setAdabas(String adabas) {
    this.adabas = adabas;
  }

  public String getCpfCnpj() {
    return cpfCnpj;
  }

  public void setCpfCnpj(String cpfCnpj) {
    this.cpfCnpj = cpfCnpj;
  }

  public String getNomeCliente() {
    return nomeCliente;
  }

  public void setNomeCliente(String nomeCliente) {
    this.nomeCliente = nomeCliente;
  }

  public String getNumero() {
    return numero;
  }

  public void setNumero(String numero) {
    this.numero = numero;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getNotaFiscal() {
    return notaFiscal;
  }

  public void setNotaFiscal(String notaFiscal) {
    this.notaFiscal = notaFiscal;
  }

  public String getNumeroSimulacao() {
    return numeroSimulacao;
  }

  public void setNumeroSimulacao(String numeroSimulacao) {
    this.numeroSimulacao = numeroSimulacao;
  }

  public String getStatusSimulacao() {
    return statusSimulacao;
  }

  public void setStatusSimulacao(String statusSimulacao) {
    this.statusSimulacao = statusSimulacao;
  }

  public String getVendedor() {
    return vendedor;
  }

  public void setVendedor(String vendedor) {
    this.vendedor = vendedor;
  }

  public LocalDate getDataInput() {
    return dataInput;
  }

  public void setDataInput(LocalDate dataInput) {
    this.dataInput = dataInput;
  }

  public LocalDate getDataAtualizacao() {
    return dataAtualizacao;
  }

  public void setDataAtualizacao(LocalDate dataAtualizacao) {
    this.dataAtualizacao = dataAtualizacao;
  }

  public String getCotacao() {
    return cotacao;
  }

  public void setCotacao(String cotacao) {
    this.cotacao = cotacao;
  }

  public boolean isCnpjFresh() {
    return cnpjFresh;
  }

  public void setCnpjFresh(boolean cnpjFresh) {
    this.cnpjFresh = cnpjFresh;
  }

  /**
   * Returns the stored reference itself, so changes made by the caller show up in this DTO.
   */
  public Set<VivoPedidoItemDTO> getItens() {
    return itens;
  }

  public void setItens(Set<VivoPedidoItemDTO> itens) {
    this.itens = itens;
  }

  @Override
  public int hashCode() {
    // Starts at 3 and multiplies by 53 before adding each key's hash; Objects.hashCode gives 0 for
    // null. With all three keys null the result is 3 * 53^3 = 446631.
    int hash = 3;
    hash = 53 * hash + Objects.hashCode(this.numeroPedidoVivocorp);
    hash = 53 * hash + Objects.hashCode(this.numeroSimulacao);
    hash = 53 * hash + Objects.hashCode(this.cotacao);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Uses a getClass comparison, so a subclass instance is never equal to a plain VivoPedidoDTO.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final VivoPedidoDTO other = (VivoPedidoDTO) obj;
    // Objects.equals treats two nulls as equal, so DTOs whose three keys are all null compare
    // equal to each other.
    if (!Objects.equals(this.numeroPedidoVivocorp, other.numeroPedidoVivocorp)) {
      return false;
    }
    if (!Objects.equals(this.numeroSimulacao, other.numeroSimulacao)) {
      return false;
    }
    return Objects.equals(this.cotacao, other.cotacao);
  }

}
