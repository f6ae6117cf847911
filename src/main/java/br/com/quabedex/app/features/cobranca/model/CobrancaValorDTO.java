/*
 * Holds one row of an aggregate result. Unlike the other row shapes, it is neither @Immutable nor
 * setter-free, so changes made to a managed instance are treated by Hibernate as updates to flush.
 */
package br.com.quabedex.app.features.cobranca.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * Result shape of the billing KPI native queries: columns id (uuid_short), valor and quantidade.
 */
@Entity
public class CobrancaValorDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private String id;

    /**
     * A Double, so the value arrives as binary floating point rather than as a BigDecimal.
     */
    private Double valor;

    private Integer quantidade;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getValor() {
        return valor;
    }

    public void setValor(Double valor) {
        this.valor = valor;
    }

    public Integer getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(Integer quantidade) {
        this.quantidade = quantidade;
    }
}
