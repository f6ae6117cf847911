/*
 * JPA entity stored in table pedido that gathers one Pedido's header data: links to Cliente, two
 * EstruturaUsuario roles, PedidoEtapa, PedidoOrigem, category and proposal records, money values,
 * dates and a set of free-text fields. It owns two child collections, itens and movimentacao, both
 * mapped by the child's pedido field, so each child holds the foreign key and must point back to
 * this Pedido. The database fills id on insert, and equals and hashCode compare only id and
 * numero. Jackson annotations drop chosen properties of nested objects when a Pedido is read or
 * written as JSON.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.modeloproposta.model.ModeloProposta;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.service.LeadTypeEnum;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@Entity
@Table(name = "pedido")
public class Pedido implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the database identity column on insert, so it stays null on a new Pedido until the
     * insert is flushed; equals and hashCode both read it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Owning one-to-one links without mappedBy, so this table holds a separate foreign key column
     * to EstruturaUsuario for this field and for estruturaUsuarioAdm; neither is required.
     */
    @OneToOne
    private EstruturaUsuario estruturaUsuario;

    @OneToOne
    private EstruturaUsuario estruturaUsuarioAdm;

    /**
     * Required when bean validation runs on this entity; a null cliente makes that step fail with
     * a constraint violation.
     */
    @NotNull
    @OneToOne
    private Cliente cliente;

    /**
     * Stored as the constant's name, so renaming a PedidoTipoNegociacaoEnum constant makes loading
     * rows that hold the old name fail, while reordering constants is harmless; null is allowed
     * here.
     */
    @Enumerated(EnumType.STRING)
    private PedidoTipoNegociacaoEnum tipoNegociacao;

    /**
     * Required; the nested PedidoEtapa is written to and read from JSON without its pedidoOrigem
     * property.
     */
    @NotNull
    @OneToOne
    @JsonIgnoreProperties(value = "pedidoOrigem")
    private PedidoEtapa pedidoEtapa;

    /**
     * Required, and together with id the only state that equals and hashCode look at.
     */
    @NotNull
    private String numero;

    @NotNull
    private LocalDate dataCadastro;

    /**
     * Required like dataCadastro; LocalDateTime carries no zone, so the stored time means whatever
     * zone the code that set it used.
     */
    @NotNull
    private LocalDateTime dataHoraAtualizacao;

    private LocalDateTime dataHoraOperadora;

    /**
     * Nullable BigDecimal; this class does not derive total from itens, so it changes only through
     * setTotal.
     */
    private BigDecimal total;

    private BigDecimal compromissoMensal;

    private BigDecimal valorFaturaOrigem;

    /**
     * Required; the nested PedidoOrigem is written to and read from JSON without its estruturaTipo
     * property.
     */
    @OneToOne
    @NotNull
    @JsonIgnoreProperties(value = "estruturaTipo")
    private PedidoOrigem pedidoOrigem;

    /**
     * Items follow every entity operation on the Pedido (persist, merge, remove, refresh, detach)
     * and are loaded only when the set is first read; an item taken out of the set is deleted as
     * an orphan at flush. Because of mappedBy, the foreign key lives in PedidoItem.pedido, so an
     * item added here without setPedido(this) keeps that required field null.
     */
    @OneToMany(mappedBy = "pedido", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true, targetEntity = PedidoItem.class)
    private Set<PedidoItem> itens = new HashSet<>();

    /**
     * Unlike itens, only removal cascades: deleting the Pedido deletes its movements and dropping
     * one from the set deletes it at flush, but a new PedidoMovimentacao added here is not
     * persisted by saving the Pedido and needs its own persist.
     */
    @OneToMany(mappedBy = "pedido", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY, orphanRemoval = true, targetEntity = PedidoMovimentacao.class)
    private Set<PedidoMovimentacao> movimentacao = new HashSet<>();

    private String nomeConsultorOperadora;
    private String numeroPedidoOrigem;
    private String numeroPedidoVinculado;
    private String numeroSimulacao;
    private String complementos;
    private String notasFiscais;
    private Integer revisao;
    private String loginOperadora;
    private String atividades;
    private Integer percentualTroca;
    private String tags;
    private String clusterOrigem;
    private String cotacao;
    private String codigoPortabilidade;
    private String observacaoProposta;

    @Enumerated(EnumType.STRING)
    private LeadTypeEnum leadSistema;

    @OneToOne
    private EstruturaSenhas estruturaSenhas;
    private LocalDate dataRetornoFuturo;

    /**
     * Required; like the other STRING enums here, stored by constant name, so renaming a
     * PedidoTipoEnum constant breaks loading old rows.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private PedidoTipoEnum pedidoTipo;

    private String hashProposta;

    @OneToOne
    private ModeloProposta modeloProposta;
    private Integer percentualDesconto;
    private LocalDateTime dataHoraUltimaMov;
    private String observacao;

    private Boolean aparelhoCartaoCredito;

    @OneToOne
    private PedidoCategoria pedidoCategoria;

    @OneToOne
    private PedidoSubCategoria pedidoSubCategoria;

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

    public EstruturaUsuario getEstruturaUsuarioAdm() {
        return estruturaUsuarioAdm;
    }

    public void setEstruturaUsuarioAdm(EstruturaUsuario estruturaUsuarioAdm) {
        this.estruturaUsuarioAdm = estruturaUsuarioAdm;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public PedidoTipoNegociacaoEnum getTipoNegociacao() {
        return tipoNegociacao;
    }

    public void setTipoNegociacao(PedidoTipoNegociacaoEnum tipoNegociacao) {
        this.tipoNegociacao = tipoNegociacao;
    }

    public PedidoEtapa getPedidoEtapa() {
        return pedidoEtapa;
    }

    public void setPedidoEtapa(PedidoEtapa pedidoEtapa) {
        this.pedidoEtapa = pedidoEtapa;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public LocalDate getDataCadastro() {
        return dataCadastro;
    }

    public void setDataCadastro(LocalDate dataCadastro) {
        this.dataCadastro = dataCadastro;
    }

    public LocalDateTime getDataHoraAtualizacao() {
        return dataHoraAtualizacao;
    }

    public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
        this.dataHoraAtualizacao = dataHoraAtualizacao;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public PedidoOrigem getPedidoOrigem() {
        return pedidoOrigem;
    }

    public void setPedidoOrigem(PedidoOrigem pedidoOrigem) {
        this.pedidoOrigem = pedidoOrigem;
    }

    /**
     * Returns the field itself, not a copy, so adding or removing through it is what the cascade
     * and orphan rules act on.
     */
    public Set<PedidoItem> getItens() {
        return itens;
    }

    /**
     * Replaces the whole set reference; each PedidoItem in the new set still needs its pedido
     * field pointing to this Pedido, since that field holds the foreign key.
     */
    public void setItens(Set<PedidoItem> itens) {
        this.itens = itens;
    }

    public String getNomeConsultorOperadora() {
        return nomeConsultorOperadora;
    }

    public void setNomeConsultorOperadora(String nomeConsultorOperadora) {
        this.nomeConsultorOperadora = nomeConsultorOperadora;
    }

    public String getNumeroPedidoOrigem() {
        return numeroPedidoOrigem;
    }

    public void setNumeroPedidoOrigem(String numeroPedidoOrigem) {
        this.numeroPedidoOrigem = numeroPedidoOrigem;
    }

    public String getNumeroPedidoVinculado() {
        return numeroPedidoVinculado;
    }

    public void setNumeroPedidoVinculado(String numeroPedidoVinculado) {
        this.numeroPedidoVinculado = numeroPedidoVinculado;
    }

    public String getComplementos() {
        return complementos;
    }

    public void setComplementos(String complementos) {
        this.complementos = complementos;
    }

    public String getNotasFiscais() {
        return notasFiscais;
    }

    public void setNotasFiscais(String notasFiscais) {
        this.notasFiscais = notasFiscais;
    }

    public Integer getRevisao() {
        return revisao;
    }

    public void setRevisao(Integer revisao) {
        this.revisao = revisao;
    }

    public String getLoginOperadora() {
        return loginOperadora;
    }

    public void setLoginOperadora(String loginOperadora) {
        this.loginOperadora = loginOperadora;
    }

    public String getAtividades() {
        return atividades;
    }

    public void setAtividades(String atividades) {
        this.atividades = atividades;
    }

    public Integer getPercentualTroca() {
        return percentualTroca;
    }

    public void setPercentualTroca(Integer percentualTroca) {
        this.percentualTroca = percentualTroca;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public EstruturaSenhas getEstruturaSenhas() {
        return estruturaSenhas;
    }

    public void setEstruturaSenhas(EstruturaSenhas estruturaSenhas) {
        this.estruturaSenhas = estruturaSenhas;
    }

    public LeadTypeEnum getLeadSistema() {
        return leadSistema;
    }

    public void setLeadSistema(LeadTypeEnum leadSistema) {
        this.leadSistema = leadSistema;
    }

    public LocalDate getDataRetornoFuturo() {
        return dataRetornoFuturo;
    }

    public void setDataRetornoFuturo(LocalDate dataRetornoFuturo) {
        this.dataRetornoFuturo = dataRetornoFuturo;
    }

    public Set<PedidoMovimentacao> getMovimentacao() {
        return movimentacao;
    }

    public void setMovimentacao(Set<PedidoMovimentacao> movimentacao) {
        this.movimentacao = movimentacao;
    }

    public PedidoTipoEnum getPedidoTipo() {
        return pedidoTipo;
    }

    public void setPedidoTipo(PedidoTipoEnum pedidoTipo) {
        this.pedidoTipo = pedidoTipo;
    }

    public String getHashProposta() {
        return hashProposta;
    }

    public void setHashProposta(String hashProposta) {
        this.hashProposta = hashProposta;
    }

    public ModeloProposta getModeloProposta() {
        return modeloProposta;
    }

    public void setModeloProposta(ModeloProposta modeloProposta) {
        this.modeloProposta = modeloProposta;
    }

    public BigDecimal getValorFaturaOrigem() {
        return valorFaturaOrigem;
    }

    public void setValorFaturaOrigem(BigDecimal valorFaturaOrigem) {
        this.valorFaturaOrigem = valorFaturaOrigem;
    }

    public BigDecimal getCompromissoMensal() {
        return compromissoMensal;
    }

    public void setCompromissoMensal(BigDecimal compromissoMensal) {
        this.compromissoMensal = compromissoMensal;
    }

    public String getClusterOrigem() {
        return clusterOrigem;
    }

    public void setClusterOrigem(String clusterOrigem) {
        this.clusterOrigem = clusterOrigem;
    }

    public Integer getPercentualDesconto() {
        return percentualDesconto;
    }

    public void setPercentualDesconto(Integer percentualDesconto) {
        this.percentualDesconto = percentualDesconto;
    }

    /**
     * Mixes id and numero with factor 79 from seed 7, using 0 for a null value: with both null the
     * result is 79 * (79 * 7 + 0) + 0 = 43687. Because id goes from null to a value on insert, the
     * hash of a new Pedido changes once it is saved, so a hash-based collection that held it
     * before saving may no longer find it.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + Objects.hashCode(this.id);
        hash = 79 * hash + Objects.hashCode(this.numero);
        return hash;
    }

    /**
     * Two instances are equal when both numero and id match, null matching null; so two unsaved
     * Pedidos with the same numero are equal, and a saved one never equals an unsaved copy.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison: an instance of any subclass never equals a plain Pedido, even
        // with the same id and numero.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Pedido other = (Pedido) obj;
        if (!Objects.equals(this.numero, other.numero)) {
            return false;
        }
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        return true;
    }

    public LocalDateTime getDataHoraOperadora() {
        return dataHoraOperadora;
    }

    public void setDataHoraOperadora(LocalDateTime dataHoraOperadora) {
        this.dataHoraOperadora = dataHoraOperadora;
    }

    public LocalDateTime getDataHoraUltimaMov() {
        return dataHoraUltimaMov;
    }

    public void setDataHoraUltimaMov(LocalDateTime dataHoraUltimaMov) {
        this.dataHoraUltimaMov = dataHoraUltimaMov;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getCotacao() {
        return cotacao;
    }

    public void setCotacao(String cotacao) {
        this.cotacao = cotacao;
    }

    public String getCodigoPortabilidade() {
        return codigoPortabilidade;
    }

    public void setCodigoPortabilidade(String codigoPortabilidade) {
        this.codigoPortabilidade = codigoPortabilidade;
    }

    public Boolean getAparelhoCartaoCredito() {
        return aparelhoCartaoCredito;
    }

    public void setAparelhoCartaoCredito(Boolean aparelhoCartaoCredito) {
        this.aparelhoCartaoCredito = aparelhoCartaoCredito;
    }

    public String getObservacaoProposta() {
        return observacaoProposta;
    }

    public void setObservacaoProposta(String observacaoProposta) {
        this.observacaoProposta = observacaoProposta;
    }

    public String getNumeroSimulacao() {
        return numeroSimulacao;
    }

    public void setNumeroSimulacao(String numeroSimulacao) {
        this.numeroSimulacao = numeroSimulacao;
    }

    public PedidoCategoria getPedidoCategoria() {
        return pedidoCategoria;
    }

    public void setPedidoCategoria(PedidoCategoria pedidoCategoria) {
        this.pedidoCategoria = pedidoCategoria;
    }

    public PedidoSubCategoria getPedidoSubCategoria() {
        return pedidoSubCategoria;
    }

    public void setPedidoSubCategoria(PedidoSubCategoria pedidoSubCategoria) {
        this.pedidoSubCategoria = pedidoSubCategoria;
    }
}
