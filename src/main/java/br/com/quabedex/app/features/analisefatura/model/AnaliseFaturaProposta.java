/*
 * JPA entity holding one proposed order line of an invoice analysis: quantity, prices, plan name
 * and data use, with optional links to a Produto and a PedidoItemSolicitacao. @DynamicUpdate makes
 * Hibernate's UPDATE statements list only the columns that changed.
 */
package br.com.quabedex.app.features.analisefatura.model;

import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.model.PedidoItemTipoEnum;
import br.com.quabedex.app.features.produto.model.Produto;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One proposed line of an analysis (line or other item) that becomes a Pedido item when the
 * activity is created. Keeps identity equality: unsaved lines with the same numero share one Set.
 */
@Entity
@DynamicUpdate
@Table(name = "analise_fatura_proposta")
public class AnaliseFaturaProposta implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Database identity column; it stays null until the row is inserted, so nothing can key on it
     * before the first save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning side of AnaliseFatura.itensProposta.
     */
    @ManyToOne
    private AnaliseFatura analiseFatura;

    /**
     * numero is a plain string, and nothing here makes it unique within an analysis.
     */
    private String numero;

    /**
     * Stored as the constant's name. Renaming a PedidoItemTipoEnum constant leaves existing rows
     * unreadable, while reordering constants does no harm.
     */
    @Enumerated(EnumType.STRING)
    private PedidoItemTipoEnum tipo;

    /**
     * Boxed Boolean with no default, so callers must handle null as well as true and false.
     */
    private Boolean excluido;

    /**
     * posicao is stored as given; no ordering or uniqueness is enforced here.
     */
    private Integer posicao;

    private Integer quantidade;

    private BigDecimal valor;

    /**
     * valorTotal is stored as given. Nothing in this class derives it from quantidade and valor,
     * so code that changes either one must also set it.
     */
    private BigDecimal valorTotal;

    /**
     * Data consumption in MB.
     */
    private BigDecimal consumoDados;

    private String nomePlano;

    /**
     * Neither produto nor pedidoItemSolicitacao cascades. A referenced row must already be
     * persisted when this line is flushed, or Hibernate rejects the transient reference.
     */
    @ManyToOne
    private Produto produto;

    @ManyToOne
    private PedidoItemSolicitacao pedidoItemSolicitacao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AnaliseFatura getAnaliseFatura() {
        return analiseFatura;
    }

    public void setAnaliseFatura(AnaliseFatura analiseFatura) {
        this.analiseFatura = analiseFatura;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public PedidoItemTipoEnum getTipo() {
        return tipo;
    }

    public void setTipo(PedidoItemTipoEnum tipo) {
        this.tipo = tipo;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }

    public Integer getPosicao() {
        return posicao;
    }

    public void setPosicao(Integer posicao) {
        this.posicao = posicao;
    }

    public Integer getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(Integer quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public BigDecimal getConsumoDados() {
        return consumoDados;
    }

    public void setConsumoDados(BigDecimal consumoDados) {
        this.consumoDados = consumoDados;
    }

    public String getNomePlano() {
        return nomePlano;
    }

    public void setNomePlano(String nomePlano) {
        this.nomePlano = nomePlano;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public PedidoItemSolicitacao getPedidoItemSolicitacao() {
        return pedidoItemSolicitacao;
    }

    public void setPedidoItemSolicitacao(PedidoItemSolicitacao pedidoItemSolicitacao) {
        this.pedidoItemSolicitacao = pedidoItemSolicitacao;
    }
}
