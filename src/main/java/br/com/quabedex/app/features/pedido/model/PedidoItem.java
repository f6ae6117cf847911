/*
 * JPA entity in table pedido_item holding one line of a Pedido: its Produto, quantidade and money
 * values, dates, the PedidoItemEtapa and PedidoItemSolicitacao it is tied to, and free-text and
 * Endereco fields. Its pedido field is the owning side of Pedido.itens, so it holds the foreign
 * key and must be set for the item to be saved under that Pedido. It defines no equals or
 * hashCode, so two instances are equal only when they are the same object, which is how the
 * HashSet in Pedido tells items apart. toString prints a chosen subset of fields and strips every
 * "null" text.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.endereco.model.Endereco;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.shared.model.PeriodoEnum;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
@Table(name = "pedido_item")
public class PedidoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required; the nested Produto is written to and read from JSON without its estruturaTipo
     * property.
     */
    @NotNull
    @OneToOne
    @JsonIgnoreProperties(value = "estruturaTipo")
    private Produto produto;

    /**
     * Many items point to one Pedido through this foreign key; it is required by validation and
     * left out of JSON entirely, so writing a Pedido with its itens does not lead back from each
     * item to the Pedido.
     */
    @NotNull
    @ManyToOne
    @JsonIgnore
    private Pedido pedido;

    @OneToOne
    private Estrutura estrutura;

    /**
     * Required; the nested PedidoItemEtapa is written to and read from JSON without its
     * pedidoOrigem property.
     */
    @NotNull
    @OneToOne
    @JsonIgnoreProperties(value = "pedidoOrigem")
    private PedidoItemEtapa pedidoItemEtapa;

    /**
     * Boolean wrapper, so null is possible in memory but rejected by validation; valorUnitario,
     * quantidade, descontoPorItem and dataReferencia are required the same way, while
     * valorBaseAtual and valorAgregado may be null.
     */
    @NotNull
    private Boolean considerarProducao;

    @NotNull
    private BigDecimal valorUnitario;

    private BigDecimal valorBaseAtual;
    private BigDecimal valorAgregado;

    @NotNull
    private Integer quantidade;

    @NotNull
    private BigDecimal descontoPorItem;

    @NotNull
    private LocalDate dataReferencia;

    private LocalDateTime dataHoraAtualizacao;

    private LocalDate dataPortabilidade;

    /**
     * Required link to a PedidoItemSolicitacao, kept as a foreign key column in this table.
     */
    @NotNull
    @OneToOne
    private PedidoItemSolicitacao pedidoItemSolicitacao;

    private String complementos;

    private Integer ddd;

    private String item;
    private String numero;
    private String numeroProvisorio;
    private String grupo;

    private LocalDate dataInstalacao;

    /**
     * Stored as the PeriodoEnum constant name; renaming a constant breaks loading rows that hold
     * the old name.
     */
    @Enumerated(EnumType.STRING)
    private PeriodoEnum periodo;

    @OneToOne
    private Endereco endereco;

    private String rpon;

    private String instancia;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Pedido getPedido() {
        return pedido;
    }

    /**
     * Setting this is what ties the item to a Pedido in the database; adding the item to
     * Pedido.getItens alone does not fill it.
     */
    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

    public PedidoItemEtapa getPedidoItemEtapa() {
        return pedidoItemEtapa;
    }

    public void setPedidoItemEtapa(PedidoItemEtapa pedidoItemEtapa) {
        this.pedidoItemEtapa = pedidoItemEtapa;
    }

    public Boolean getConsiderarProducao() {
        return considerarProducao;
    }

    public void setConsiderarProducao(Boolean considerarProducao) {
        this.considerarProducao = considerarProducao;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public Integer getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(Integer quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getDescontoPorItem() {
        return descontoPorItem;
    }

    public void setDescontoPorItem(BigDecimal descontoPorItem) {
        this.descontoPorItem = descontoPorItem;
    }

    public LocalDate getDataReferencia() {
        return dataReferencia;
    }

    public void setDataReferencia(LocalDate dataReferencia) {
        this.dataReferencia = dataReferencia;
    }

    public LocalDateTime getDataHoraAtualizacao() {
        return dataHoraAtualizacao;
    }

    public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
        this.dataHoraAtualizacao = dataHoraAtualizacao;
    }

    public LocalDate getDataPortabilidade() {
        return dataPortabilidade;
    }

    public void setDataPortabilidade(LocalDate dataPortabilidade) {
        this.dataPortabilidade = dataPortabilidade;
    }

    public PedidoItemSolicitacao getPedidoItemSolicitacao() {
        return pedidoItemSolicitacao;
    }

    public void setPedidoItemSolicitacao(PedidoItemSolicitacao pedidoItemSolicitacao) {
        this.pedidoItemSolicitacao = pedidoItemSolicitacao;
    }

    public String getComplementos() {
        return complementos;
    }

    public void setComplementos(String complementos) {
        this.complementos = complementos;
    }

    public Integer getDdd() {
        return ddd;
    }

    public void setDdd(Integer ddd) {
        this.ddd = ddd;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public LocalDate getDataInstalacao() {
        return dataInstalacao;
    }

    public void setDataInstalacao(LocalDate dataInstalacao) {
        this.dataInstalacao = dataInstalacao;
    }

    public PeriodoEnum getPeriodo() {
        return periodo;
    }

    public void setPeriodo(PeriodoEnum periodo) {
        this.periodo = periodo;
    }

    public Endereco getEndereco() {
        return endereco;
    }

    public void setEndereco(Endereco endereco) {
        this.endereco = endereco;
    }

    public String getRpon() {
        return rpon;
    }

    public void setRpon(String rpon) {
        this.rpon = rpon;
    }

    public String getInstancia() {
        return instancia;
    }

    public void setInstancia(String instancia) {
        this.instancia = instancia;
    }

    public String getNumeroProvisorio() {
        return numeroProvisorio;
    }

    public void setNumeroProvisorio(String numeroProvisorio) {
        this.numeroProvisorio = numeroProvisorio;
    }

    public Estrutura getEstrutura() {
        return estrutura;
    }

    public void setEstrutura(Estrutura estrutura) {
        this.estrutura = estrutura;
    }

    public BigDecimal getValorBaseAtual() {
        return valorBaseAtual;
    }

    public void setValorBaseAtual(BigDecimal valorBaseAtual) {
        this.valorBaseAtual = valorBaseAtual;
    }

    public BigDecimal getValorAgregado() {
        return valorAgregado;
    }

    public void setValorAgregado(BigDecimal valorAgregado) {
        this.valorAgregado = valorAgregado;
    }

    /**
     * Omits id, pedido, estrutura, item, numeroProvisorio, ddd, valorBaseAtual and valorAgregado,
     * so printing an item never prints its Pedido; produto, pedidoItemEtapa, pedidoItemSolicitacao
     * and endereco are printed through their own toString.
     */
    @Override
    public String toString() {
        String str = new StringBuilder().
            append("PedidoItem{").
            append("produto=").append(this.produto).append(", ").
            append("pedidoItemEtapa=").append(this.pedidoItemEtapa).append(", ").
            append("considerarProducao=").append(this.considerarProducao).append(", ").
            append("valorUnitario=").append(this.valorUnitario).append(", ").
            append("quantidade=").append(this.quantidade).append(", ").
            append("descontoPorItem=").append(this.descontoPorItem).append(", ").
            append("dataReferencia=").append(this.dataReferencia).append(", ").
            append("dataHoraAtualizacao=").append(this.dataHoraAtualizacao).append(", ").
            append("dataPortabilidade=").append(this.dataPortabilidade).append(", ").
            append("pedidoItemSolicitacao=").append(this.pedidoItemSolicitacao).append(", ").
            append("complementos=").append(this.complementos).append(", ").
            append("numero=").append(this.numero).append(", ").
            append("grupo=").append(this.grupo).append(", ").
            append("dataInstalacao=").append(this.dataInstalacao).append(", ").
            append("periodo=").append(this.periodo).append(", ").
            append("endereco=").append(this.endereco).append(", ").
            append("rpon=").append(this.rpon).append(", ").
            append("instancia=").append(this.instancia).append("}")
            .toString();
        // replaceAll reads "null" as a regex that matches the literal text and removes each
        // occurrence anywhere in the built string, nested output included: an unset rpon prints as
        // "rpon=, ", and a complementos value of "nullable" shows as "able".
        return str.replaceAll("null", "");
    }
}
