/*
 * Maps a row of cobranca_assinatura_anexo that ties a subscription and an estrutura usuário to a
 * timestamp and two file strings. It declares no equals or hashCode, so comparison is by instance.
 * The database sets the id on insert.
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

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A file attached to a subscription: the original name and the storage key (hashArquivo).
 */
@Entity
@DynamicUpdate
@Table(name = "cobranca_assinatura_anexo")
public class CobrancaAssinaturaAnexo implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many attachments may point at one subscription, and the foreign key sits in this table.
     */
    @ManyToOne
    private CobrancaAssinatura cobrancaAssinatura;

    @ManyToOne
    private EstruturaUsuario estruturaUsuario;

    /**
     * A LocalDateTime carries no zone, so the moment it names depends on the zone the writer used.
     */
    private LocalDateTime dataHora;

    /**
     * Kept apart from hashArquivo, so the name shown to users can differ from the stored key.
     */
    private String nomeArquivo;

    private String hashArquivo;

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

    public String getNomeArquivo() {
        return nomeArquivo;
    }

    public void setNomeArquivo(String nomeArquivo) {
        this.nomeArquivo = nomeArquivo;
    }

    public String getHashArquivo() {
        return hashArquivo;
    }

    public void setHashArquivo(String hashArquivo) {
        this.hashArquivo = hashArquivo;
    }
}
