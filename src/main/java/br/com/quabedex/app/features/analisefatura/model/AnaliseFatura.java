/*
 * JPA entity for one imported invoice analysis, stored in analise_fatura and tied to one
 * EstruturaUsuario. It records the client document and name, carrier, file name and hashes,
 * account code, month-year, total, due date, status and an activity id. It also owns two child
 * collections, line items and proposal entries, each mapped by its own analiseFatura field. Saving
 * or deleting an analysis cascades to both sets, and children dropped from a set are deleted.
 * Apart from these sets, members are plain accessors with no checks.
 */
package br.com.quabedex.app.features.analisefatura.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.OperadoraEnum;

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
import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "analise_fatura")
public class AnaliseFatura implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identity generation leaves id null until the row is inserted and the database assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is the owning side of the link: the foreign key to EstruturaUsuario lives in this
     * table. Nothing cascades to it, so the referenced user structure has to be persisted already
     * when this entity is flushed.
     */
    @OneToOne
    private EstruturaUsuario estruturaUsuario;

    private String cpfCnpj;

    private String nomeCliente;

    /**
     * Stored by constant name, so renaming a StatusAnalise constant strands rows that already hold
     * the old name, while reordering the constants changes nothing stored.
     */
    @Enumerated(value = EnumType.STRING)
    private StatusAnalise statusAnalise;

    /**
     * Bean Validation rejects a null here when validation runs, by default on persist and update
     * under JPA. No other field in this entity carries a constraint.
     */
    @NotNull
    private LocalDateTime dataHoraImportacao;

    /**
     * Also stored by constant name, so the same renaming rule as statusAnalise applies.
     */
    @Enumerated(value = EnumType.STRING)
    private OperadoraEnum operadora;

    private String hashArquivoOriginal;

    private String hashArquivoAnalisado;

    private String hashArquivoAnalisadoDetalhamento;

    private String nomeArquivo;

    private String codigoConta;

    private String observacao;

    private String mesAno;

    private BigDecimal valorTotal;

    private LocalDate dataVencimento;

    /**
     * Plain id value rather than a mapped relation, so no join is made and nothing here checks
     * that the id refers to an existing row.
     */
    private Long atividadeId;

    /**
     * Inverse side: the foreign key is written from each item's analiseFatura field. An item added
     * here is cascaded on save, but it is linked to this analysis only if setAnaliseFatura was
     * also called on it. Items with the same numero and the same parent instance are equal, so the
     * HashSet keeps only the first. The set starts empty rather than null.
     */
    @OneToMany(mappedBy = "analiseFatura", cascade = {
            CascadeType.ALL
    }, fetch = FetchType.LAZY, orphanRemoval = true, targetEntity = AnaliseFaturaItem.class)
    private Set<AnaliseFaturaItem> itens = new HashSet<>();

    /**
     * Same mapping as itens: cascaded with the analysis and orphan-removed, with the foreign key
     * taken from each proposal's analiseFatura field, so that back-reference must be set on every
     * proposal added.
     */
    @OneToMany(mappedBy = "analiseFatura", cascade = {
            CascadeType.ALL
    }, fetch = FetchType.LAZY, orphanRemoval = true, targetEntity = AnaliseFaturaProposta.class)
    private Set<AnaliseFaturaProposta> itensProposta = new HashSet<>();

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

    public StatusAnalise getStatusAnalise() {
        return statusAnalise;
    }

    public void setStatusAnalise(StatusAnalise statusAnalise) {
        this.statusAnalise = statusAnalise;
    }

    public LocalDateTime getDataHoraImportacao() {
        return dataHoraImportacao;
    }

    public void setDataHoraImportacao(LocalDateTime dataHoraImportacao) {
        this.dataHoraImportacao = dataHoraImportacao;
    }

    public OperadoraEnum getOperadora() {
        return operadora;
    }

    public void setOperadora(OperadoraEnum operadora) {
        this.operadora = operadora;
    }

    public String getHashArquivoOriginal() {
        return hashArquivoOriginal;
    }

    public void setHashArquivoOriginal(String hashArquivoOriginal) {
        this.hashArquivoOriginal = hashArquivoOriginal;
    }

    public String getHashArquivoAnalisado() {
        return hashArquivoAnalisado;
    }

    public void setHashArquivoAnalisado(String hashArquivoAnalisado) {
        this.hashArquivoAnalisado = hashArquivoAnalisado;
    }

    public String getHashArquivoAnalisadoDetalhamento() {
        return hashArquivoAnalisadoDetalhamento;
    }

    public void setHashArquivoAnalisadoDetalhamento(String hashArquivoAnalisadoDetalhamento) {
        this.hashArquivoAnalisadoDetalhamento = hashArquivoAnalisadoDetalhamento;
    }

    public String getNomeArquivo() {
        return nomeArquivo;
    }

    public void setNomeArquivo(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }

    public String getCodigoConta() {
        return codigoConta;
    }

    public void setCodigoConta(String codigoConta) {
        this.codigoConta = codigoConta;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    /**
     * Returns the live set, so items added or removed through it are cascaded or orphan-deleted at
     * the next flush.
     */
    public Set<AnaliseFaturaItem> getItens() {
        return itens;
    }

    public void setItens(Set<AnaliseFaturaItem> itens) {
        this.itens = itens;
    }

    /**
     * Also returns the live set, with the same cascade and orphan-removal effect as getItens.
     */
    public Set<AnaliseFaturaProposta> getItensProposta() {
        return itensProposta;
    }

    public void setItensProposta(Set<AnaliseFaturaProposta> itensProposta) {
        this.itensProposta = itensProposta;
    }

    public String getMesAno() {
        return mesAno;
    }

    public void setMesAno(String mesAno) {
        this.mesAno = mesAno;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public LocalDate getDataVencimento() {
        return dataVencimento;
    }

    public void setDataVencimento(LocalDate dataVencimento) {
        this.dataVencimento = dataVencimento;
    }

    public Long getAtividadeId() {
        return atividadeId;
    }

    public void setAtividadeId(Long atividadeId) {
        this.atividadeId = atividadeId;
    }

}
