/*
 * A JPA entity that pairs two Cliente records, one as origem and one as destino of a structure
 * migration, and stores them in table migracao_estrutura.
 */
package br.com.quabedex.app.features.migracaoestrutura.model;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "migracao_estrutura")
public class MigracaoEstrutura implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns id on insert (IDENTITY), so it stays null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * origem and destino are separate one-to-one foreign keys to Cliente. Neither is cascaded, so
     * a referenced Cliente must already be saved before this row is flushed.
     */
    @OneToOne
    private Cliente origem;

    @OneToOne
    private Cliente destino;

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Cliente getOrigem() {
        return origem;
    }

    public void setOrigem(Cliente origem) {
        this.origem = origem;
    }

    public Cliente getDestino() {
        return destino;
    }

    public void setDestino(Cliente destino) {
        this.destino = destino;
    }

}
