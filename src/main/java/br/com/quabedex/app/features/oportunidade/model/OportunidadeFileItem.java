/*
 * Maps a JPA entity for one CPF/CNPJ row that belongs to an OportunidadeFile batch. It leaves
 * equals and hashCode as Object's, so two unsaved items with the same cpfCnpj stay separate in a
 * HashSet. Overriding them by id would change that behavior.
 */
package br.com.quabedex.app.features.oportunidade.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One CPF/CNPJ of an opportunity batch. Keeps identity equality, since new items of a batch share
 * one HashSet before they have an id.
 */
@Entity
@Table(name = "oportunidade_file_item")
@DynamicUpdate
public class OportunidadeFileItem implements IEntity, Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This side holds the foreign key to the batch.
     */
    @ManyToOne
    private OportunidadeFile oportunidadeFile;

    private String cpfCnpj;

    /**
     * Implements IEntity's id accessor.
     */
    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public OportunidadeFile getOportunidadeFile() {
        return oportunidadeFile;
    }

    public void setOportunidadeFile(OportunidadeFile oportunidadeFile) {
        this.oportunidadeFile = oportunidadeFile;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }
}
