/*
 * JPA entity stored in cliente_trigger. It pairs one EstruturaUsuario with a named rule made of a
 * client-tag string, a day count, an optional user tag, activity tags, an active flag, a creation
 * date and an order type. It holds only state. It defines no equals or hashCode, so instances
 * compare by identity, and two loaded copies of the same row are unequal. With @DynamicUpdate,
 * Hibernate writes only changed columns on update.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDate;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "cliente_trigger")
public class ClienteTrigger implements IEntity, Serializable {

  private static final long serialVersionUID = 1L;

  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  private Long id;

  /**
   * Each trigger references at most one structure user from this side.
   */
  @OneToOne
  private EstruturaUsuario estruturaUsuario;

  @NotNull
  private String nome;

  /**
   * All client tags sit in one text column. This class does not split or parse them.
   */
  @NotNull
  private String tagsCliente;

  @NotNull
  private Integer dias;

  private String tagUsuario;
  /**
   * A Boolean, so null is a third state distinct from false.
   */
  private Boolean ativo;
  private String tagsAtividade;
  /**
   * Never filled in automatically; whoever creates the trigger must set it.
   */
  private LocalDate dataCriacao;
  /**
   * Stored by constant name, so renaming a PedidoTipoEnum constant changes the persisted values.
   */
  @Enumerated(EnumType.STRING)
  private PedidoTipoEnum tipo;

  @Override
  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public EstruturaUsuario getEstruturaUsuario() {
    return estruturaUsuario;
  }

  public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
    this.estruturaUsuario = estruturaUsuario;
  }

  public String getTagsCliente() {
    return tagsCliente;
  }

  public void setTagsCliente(String tagsCliente) {
    this.tagsCliente = tagsCliente;
  }

  public Integer getDias() {
    return dias;
  }

  public void setDias(Integer dias) {
    this.dias = dias;
  }

  public String getTagUsuario() {
    return tagUsuario;
  }

  public void setTagUsuario(String tagUsuario) {
    this.tagUsuario = tagUsuario;
  }

  public Boolean getAtivo() {
    return ativo;
  }

  public void setAtivo(Boolean ativo) {
    this.ativo = ativo;
  }

  public String getNome() {
    return nome;
  }

  public void setNome(String nome) {
    this.nome = nome;
  }

  public String getTagsAtividade() {
    return tagsAtividade;
  }

  public void setTagsAtividade(String tagsAtividade) {
    this.tagsAtividade = tagsAtividade;
  }

  public LocalDate getDataCriacao() {
    return dataCriacao;
  }

  public void setDataCriacao(LocalDate dataCriacao) {
    this.dataCriacao = dataCriacao;
  }

  public PedidoTipoEnum getTipo() {
    return tipo;
  }

  public void setTipo(PedidoTipoEnum tipo) {
    this.tipo = tipo;
  }
}
