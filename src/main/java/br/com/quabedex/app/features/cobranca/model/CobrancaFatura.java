/*
 * Stores one invoice of a subscription: the amount due and its due date, an optional discount,
 * what was paid and when, and the StatusPagamento that the repository queries filter on. Native
 * SQL in CobrancaAssinaturaRepositoryImpl flags a subscription inadimplente when any of its
 * invoices is EM_ABERTO past data_vencimento. The same SQL sums valor or valor_pago for the
 * totals, so the column names derived from these fields appear there as literal SQL. The remaining
 * strings are stored as given, with no logic in their accessors.
 */
package br.com.quabedex.app.features.cobranca.model;

import br.com.quabedex.app.features.shared.model.IEntity;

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
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Only changed columns are written on update, so setting status and valorPago after a payment does
 * not rewrite the other fields.
 */
@Entity
@DynamicUpdate
@Table(name = "cobranca_fatura")
public class CobrancaFatura implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Required link to the owning subscription; the native queries join on its column
     * cobranca_assinatura_id.
     */
    @NotNull
    @ManyToOne
    private CobrancaAssinatura cobrancaAssinatura;

    /**
     * Stored as the enum name (PIX or BOLETO) rather than its ordinal, so reordering
     * CobrancaTipoEnum does not change existing rows; the value may be null.
     */
    @Enumerated(EnumType.STRING)
    private CobrancaTipoEnum tipo;

    @NotNull
    private LocalDateTime dataHoraCriacao;

    /**
     * Amount due; it is checked non-null on validation and summed as cf.valor by findMensalAvencer
     * and findFaturasVencidos.
     */
    @NotNull
    private BigDecimal valor;

    /**
     * Optional; nothing in this class subtracts it from valor.
     */
    private BigDecimal desconto;

    @NotNull
    private LocalDate dataVencimento;

    /**
     * valorPago and dataPagamento both stay null until a payment is recorded.
     * CobrancaFaturaRepository.findInadimplentes treats a null dataPagamento with a past due date
     * as overdue, and findMensalPago sums valor_pago by data_pagamento.
     */
    private BigDecimal valorPago;

    private LocalDate dataPagamento;

    /**
     * Stored by name, and native SQL compares it with the literals 'EM_ABERTO' and 'CANCELADO', so
     * renaming those constants breaks those queries.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    private StatusPagamento status;

    private Boolean avulsa;

    private String starkId;

    private String enotasId;

    /**
     * Filled in after enotasId; findNotaEmitida selects invoices where enotasId is set but this
     * link is still null.
     */
    private String linkPdfEnotas;

    private String observacao;

    private String hashI;

    private String pixCopiaCola;

    private String barCode;

    private String hashPdf;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public CobrancaAssinatura getCobrancaAssinatura() {
        return cobrancaAssinatura;
    }

    public void setCobrancaAssinatura(CobrancaAssinatura cobrancaAssinatura) {
        this.cobrancaAssinatura = cobrancaAssinatura;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getValorPago() {
        return valorPago;
    }

    public void setValorPago(BigDecimal valorPago) {
        this.valorPago = valorPago;
    }

    public StatusPagamento getStatus() {
        return status;
    }

    public void setStatus(StatusPagamento status) {
        this.status = status;
    }

    public Boolean getAvulsa() {
        return avulsa;
    }

    public void setAvulsa(Boolean avulsa) {
        this.avulsa = avulsa;
    }

    public CobrancaTipoEnum getTipo() {
        return tipo;
    }

    public void setTipo(CobrancaTipoEnum tipo) {
        this.tipo = tipo;
    }

    public String getStarkId() {
        return starkId;
    }

    public void setStarkId(String starkId) {
        this.starkId = starkId;
    }

    public String getEnotasId() {
        return enotasId;
    }

    public void setEnotasId(String enotasId) {
        this.enotasId = enotasId;
    }

    public String getLinkPdfEnotas() {
        return linkPdfEnotas;
    }

    public void setLinkPdfEnotas(String linkPdfEnotas) {
        this.linkPdfEnotas = linkPdfEnotas;
    }

    public LocalDateTime getDataHoraCriacao() {
        return dataHoraCriacao;
    }

    public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
        this.dataHoraCriacao = dataHoraCriacao;
    }

    public LocalDate getDataVencimento() {
        return dataVencimento;
    }

    public void setDataVencimento(LocalDate dataVencimento) {
        this.dataVencimento = dataVencimento;
    }

    public LocalDate getDataPagamento() {
        return dataPagamento;
    }

    public void setDataPagamento(LocalDate dataPagamento) {
        this.dataPagamento = dataPagamento;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public String getHashI() {
        return hashI;
    }

    public void setHashI(String hashI) {
        this.hashI = hashI;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getPixCopiaCola() {
        return pixCopiaCola;
    }

    public void setPixCopiaCola(String pixCopiaCola) {
        this.pixCopiaCola = pixCopiaCola;
    }

    public String getHashPdf() {
        return hashPdf;
    }

    public void setHashPdf(String hashPdf) {
        this.hashPdf = hashPdf;
    }
}
