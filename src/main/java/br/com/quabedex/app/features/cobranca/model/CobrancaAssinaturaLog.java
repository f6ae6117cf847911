/*
 * Stores one log entry per movement on a subscription. Each entry links a CobrancaAssinatura and
 * the EstruturaUsuario involved, stamps dataHora and keeps a free-text movimentacao. Entries are
 * read back per subscription through CobrancaAssinaturaLogRepository.findByCobrancaAssinatura.
 */
package br.com.quabedex.app.features.cobranca.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "cobranca_assinatura_log")
public class CobrancaAssinaturaLog implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Identity generation leaves id null until the row is inserted, and the database then assigns
     * it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private CobrancaAssinatura cobrancaAssinatura;

    @ManyToOne
    private EstruturaUsuario estruturaUsuario;

    /**
     * Bean Validation rejects a null timestamp when validation runs, so callers must set dataHora
     * before saving.
     */
    @NotNull
    private LocalDateTime dataHora;

    private String movimentacao;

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

    public EstruturaUsuario getEstruturaUsuario() {
        return estruturaUsuario;
    }

    public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
        this.estruturaUsuario = estruturaUsuario;
    }

    public LocalDateTime getDataHora() {
        return dataHora;
    }

    public void setDataHora(LocalDateTime dataHora) {
        this.dataHora = dataHora;
    }

    public String getMovimentacao() {
        return movimentacao;
    }

    public void setMovimentacao(String movimentacao) {
        this.movimentacao = movimentacao;
    }


}
