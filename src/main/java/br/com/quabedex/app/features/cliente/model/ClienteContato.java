/*
 * JPA entity for one client contact, a phone or email value plus verification state, relevance and
 * messaging flags, stored in cliente_contato. Equality and hashing use only tipo and valor. Two
 * contacts with the same type and value are therefore equal whatever their id or client, and a Set
 * keeps only one of them. With @DynamicUpdate, Hibernate writes only changed columns on update.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "cliente_contato")
public class ClienteContato implements IEntity, Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * The owning client is left out of JSON output.
   */
  @ManyToOne
  @JsonIgnore
  private Cliente cliente;

  @NotNull
  @Enumerated(EnumType.STRING)
  private TipoContatoEnum tipo;

  @NotNull
  private String valor;

  /**
   * Stored by constant name. The constructors leave this null unless the three-argument form is
   * used.
   */
  @Enumerated(EnumType.STRING)
  private ClienteContatoVerficadoEnum verificado;

  /**
   * Each argument-taking constructor starts this at 0. The no-argument constructor leaves it null.
   */
  private Integer nivelRelevancia;

  private Boolean temWhats;

  private LocalDate dataWhats;

  public ClienteContato() {
  }

  public ClienteContato(Cliente cliente, TipoContatoEnum tipo, String valor) {
    this.cliente = cliente;
    this.tipo = tipo;
    this.valor = valor;
    this.nivelRelevancia = 0;
  }

  /**
   * The client stays null until setCliente is called.
   */
  public ClienteContato(TipoContatoEnum tipo, String valor) {
    this.tipo = tipo;
    this.valor = valor;
    this.nivelRelevancia = 0;
  }

  public ClienteContato(TipoContatoEnum tipo, String valor, ClienteContatoVerficadoEnum verificado) {
    this.tipo = tipo;
    this.verificado = verificado;
    this.valor = valor;
    this.nivelRelevancia = 0;
  }

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Cliente getCliente() {
    return cliente;
  }

  public void setCliente(Cliente cliente) {
    this.cliente = cliente;
  }

  public TipoContatoEnum getTipo() {
    return tipo;
  }

  public void setTipo(TipoContatoEnum tipo) {
    this.tipo = tipo;
  }

  public String getValor() {
    return valor;
  }

  public void setValor(String valor) {
    this.valor = valor;
  }

  public ClienteContatoVerficadoEnum getVerificado() {
    return verificado;
  }

  public void setVerificado(ClienteContatoVerficadoEnum verificado) {
    this.verificado = verificado;
  }

  public Integer getNivelRelevancia() {
    return nivelRelevancia;
  }

  public void setNivelRelevancia(Integer nivelRelevancia) {
    this.nivelRelevancia = nivelRelevancia;
  }

  public Boolean getTemWhats() {
    return temWhats;
  }

  public void setTemWhats(Boolean temWhats) {
    this.temWhats = temWhats;
  }

  public LocalDate getDataWhats() {
    return dataWhats;
  }

  public void setDataWhats(LocalDate dataWhats) {
    this.dataWhats = dataWhats;
  }

  /**
   * Uses the same two fields as equals, keeping the two consistent. Changing tipo or valor while
   * the contact is in a hash-based set makes it unreachable there.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 89 * hash + Objects.hashCode(this.tipo);
    hash = 89 * hash + Objects.hashCode(this.valor);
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
    // Uses an exact class match, so an instance of a subclass is never equal to a plain
    // ClienteContato.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final ClienteContato other = (ClienteContato) obj;
    if (!Objects.equals(this.valor, other.valor)) {
      return false;
    }
    // Enum constants are singletons, so comparing by identity is enough.
    if (this.tipo != other.tipo) {
      return false;
    }
    return true;
  }
}
