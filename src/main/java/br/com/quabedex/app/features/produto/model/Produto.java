/*
 * JPA entity for a sellable product stored in table produto, linked one-to-one to a required
 * structure type, an optional structure and a required category, and carrying price, shelf
 * discount and optional flags. Getters and setters are plain field access; two composite getters
 * build display strings from the name, value, category and origin. Identity for equals and
 * hashCode rests on id, nome and origem only, so changing any of these on an object held in a hash
 * set or map leaves it under its old hash.
 */
package br.com.quabedex.app.features.produto.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.commons.CurrencyUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

@Entity
@Table(name = "produto")
public class Produto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned by the database on insert, so it stays null until the entity is persisted; two
     * unsaved products with the same nome and origem therefore compare equal.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @NotNull
    private String nome;

    /**
     * Stored as the constant's name text, so renaming a ProdutoOrigem constant breaks reading
     * existing rows.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private ProdutoOrigem origem;

    @NotNull
    private String descricao;

    @NotNull
    private BigDecimal valor;

    @NotNull
    private BigDecimal descontoPrateleira;

    @NotNull
    @OneToOne
    private EstruturaTipo estruturaTipo;

    @OneToOne
    private Estrutura estrutura;

    /**
     * When Jackson serializes a product, the category's own estruturaTipo property is skipped; the
     * foreign key lives in column produto_categoria_id.
     */
    @NotNull
    @OneToOne
    @JsonIgnoreProperties("estruturaTipo")
    @JoinColumn(name = "produto_categoria_id")
    private ProdutoCategoria categoria;

    private BigDecimal valorAdicional;

    private Boolean somaQuantidade;

    /**
     * ProdutoRepository's megas search compares this with >= and sorts on it ascending.
     */
    private BigDecimal quantosMegas;

    private Boolean compromissoMensal;

    private Boolean ativo;

    private Boolean apareceProposta;

    public Produto() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    /**
     * Joins the name, the literal " R$ " and the value as formatted by CurrencyUtil; a null nome
     * prints as the text null.
     */
    public String getNomeAndValor() {
        return nome + " R$ " + CurrencyUtil.toCurrency(getValor());
    }

    /**
     * Needs categoria and origem set, since either being null throws NullPointerException; output
     * is name, category name and enum constant name, separated by spaces.
     */
    public String getNomeAndCategoriaAndOrigem() {
        return getNome() + " " + getCategoria().getNome() + " " + getOrigem().name();
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public ProdutoOrigem getOrigem() {
        return origem;
    }

    public void setOrigem(ProdutoOrigem origem) {
        this.origem = origem;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getDescontoPrateleira() {
        return descontoPrateleira;
    }

    public void setDescontoPrateleira(BigDecimal descontoPrateleira) {
        this.descontoPrateleira = descontoPrateleira;
    }

    public EstruturaTipo getEstruturaTipo() {
        return estruturaTipo;
    }

    public void setEstruturaTipo(EstruturaTipo estruturaTipo) {
        this.estruturaTipo = estruturaTipo;
    }

    public ProdutoCategoria getCategoria() {
        return categoria;
    }

    public void setCategoria(ProdutoCategoria categoria) {
        this.categoria = categoria;
    }

    public BigDecimal getValorAdicional() {
        return valorAdicional;
    }

    public void setValorAdicional(BigDecimal valorAdicional) {
        this.valorAdicional = valorAdicional;
    }

    public Boolean getSomaQuantidade() {
        return somaQuantidade;
    }

    public void setSomaQuantidade(Boolean somaQuantidade) {
        this.somaQuantidade = somaQuantidade;
    }

    public BigDecimal getQuantosMegas() {
        return quantosMegas;
    }

    public void setQuantosMegas(BigDecimal quantosMegas) {
        this.quantosMegas = quantosMegas;
    }

    public Boolean getCompromissoMensal() {
        return compromissoMensal;
    }

    public void setCompromissoMensal(Boolean compromissoMensal) {
        this.compromissoMensal = compromissoMensal;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Estrutura getEstrutura() {
        return estrutura;
    }

    public void setEstrutura(Estrutura estrutura) {
        this.estrutura = estrutura;
    }

    public Boolean getApareceProposta() {
        return apareceProposta;
    }

    public void setApareceProposta(Boolean apareceProposta) {
        this.apareceProposta = apareceProposta;
    }

    /**
     * Fills the eight main fields; estrutura, valorAdicional and the remaining flags and numbers
     * stay null.
     */
    public Produto(Long id, String nome, ProdutoOrigem origem, String descricao, BigDecimal valor, BigDecimal descontoPrateleira, EstruturaTipo estruturaTipo, ProdutoCategoria categoria) {
        this.id = id;
        this.nome = nome;
        this.origem = origem;
        this.descricao = descricao;
        this.valor = valor;
        this.descontoPrateleira = descontoPrateleira;
        this.estruturaTipo = estruturaTipo;
        this.categoria = categoria;
    }

    @Override
    public int hashCode() {
        // Folds id, nome and origem with multiplier 67, null counting as 0; with all three null
        // the result is 7 × 67³ = 2105341.
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.id);
        hash = 67 * hash + Objects.hashCode(this.nome);
        hash = 67 * hash + Objects.hashCode(this.origem);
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
        // Exact class match, so an instance of a subclass never equals a plain Produto.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Produto other = (Produto) obj;
        if (!Objects.equals(this.nome, other.nome)) {
            return false;
        }
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        // Enum constants are singletons, so comparing references is enough.
        if (this.origem != other.origem) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Leaves out id, estruturaTipo, estrutura and apareceProposta; categoria contributes its
        // own toString.
        return "Produto{" + "nome=" + nome + ", origem=" + origem + ", descricao=" + descricao + ", valor=" + valor + ", descontoPrateleira=" + descontoPrateleira + ", categoria=" + categoria + ", valorAdicional=" + valorAdicional + ", somaQuantidade=" + somaQuantidade + ", quantosMegas=" + quantosMegas + ", compromissoMensal=" + compromissoMensal + ", ativo=" + ativo + '}';
    }

}
