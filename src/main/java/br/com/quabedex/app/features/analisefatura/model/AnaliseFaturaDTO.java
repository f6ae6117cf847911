/*
 * Flat counterpart of AnaliseFatura with the same scalar fields. The user structure is carried as
 * estruturaUsuarioId plus nomeUsuario instead of a relation, and there are no item or proposal
 * collections and no atividadeId. It is itself a JPA entity without @Table, so it maps to a table
 * named after the class under the naming strategy in use. Members are plain accessors with no
 * logic.
 */
package br.com.quabedex.app.features.analisefatura.model;

import br.com.quabedex.app.features.shared.model.OperadoraEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
public class AnaliseFaturaDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identity-generated key, null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Only the id and the name are kept, so loading this row never loads an EstruturaUsuario.
     * Since nothing maps it as a relation, no join or existence check applies.
     */
    private Long estruturaUsuarioId;

    private String nomeUsuario;

    private String cpfCnpj;

    private String nomeCliente;

    /**
     * Stored by constant name, as in AnaliseFatura, so both hold the same text values.
     */
    @Enumerated(value = EnumType.STRING)
    private StatusAnalise statusAnalise;

    /**
     * Validated as non-null, matching the constraint on AnaliseFatura. Every other field here may
     * stay null.
     */
    @NotNull
    private LocalDateTime dataHoraImportacao;

    @Enumerated(value = EnumType.STRING)
    private OperadoraEnum operadora;

    private String hashArquivoOriginal;

    private String hashArquivoAnalisado;

    private String hashArquivoAnalisadoDetalhamento;

    private String nomeArquivo;

    private String codigoConta;

    private String observacao;

    private String mesAno;

    /**
     * BigDecimal keeps money values exact. Its equals also compares scale, so 10.0 and 10.00
     * differ under equals, while compareTo treats them as equal.
     */
    private BigDecimal valorTotal;

    private LocalDate dataVencimento;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEstruturaUsuarioId() {
        return estruturaUsuarioId;
    }

    public void setEstruturaUsuarioId(Long estruturaUsuarioId) {
        this.estruturaUsuarioId = estruturaUsuarioId;
    }

    public String getNomeUsuario() {
        return nomeUsuario;
    }

    public void setNomeUsuario(String nomeUsuario) {
        this.nomeUsuario = nomeUsuario;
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

    public String getHashArquivoAnalisadoDetalhamento() {
        return hashArquivoAnalisadoDetalhamento;
    }

    public void setHashArquivoAnalisadoDetalhamento(String hashArquivoAnalisadoDetalhamento) {
        this.hashArquivoAnalisadoDetalhamento = hashArquivoAnalisadoDetalhamento;
    }
    
}
