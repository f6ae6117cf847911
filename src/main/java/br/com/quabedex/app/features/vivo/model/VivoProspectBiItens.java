/*
 * Records one valid line of one upload: the document, and its flag and enrichment text as they
 * stood at that upload, linked to the VivoProspectBiFile that brought them. Unlike
 * VivoProspectBiEstrutura, these rows pile up with each upload and are read or deleted by file.
 */
package br.com.quabedex.app.features.vivo.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "vivo_prospect_bi_itens")
public class VivoProspectBiItens implements IEntity, Serializable{
	private static final long serialVersionUID = 1L;
	
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	/**
	 * Required link to the upload; items are queried and bulk-deleted through it.
	 */
	@NotNull
	@ManyToOne
	private VivoProspectBiFile vivoProspectBiFile;
	
	@NotNull
	private String cpfCnpj;
	
	/**
	 * Copy of the flag at upload time, used to filter a file's items.
	 */
	@NotNull
	private Integer flagDisp;
	
	private String enriquecimento;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
		
	}

	public VivoProspectBiFile getVivoProspectBiFile() {
		return vivoProspectBiFile;
	}

	public void setVivoProspectBiFile(VivoProspectBiFile vivoProspectBiFile) {
		this.vivoProspectBiFile = vivoProspectBiFile;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public Integer getFlagDisp() {
		return flagDisp;
	}

	public void setFlagDisp(Integer flagDisp) {
		this.flagDisp = flagDisp;
	}

	public String getEnriquecimento() {
		return enriquecimento;
	}

	public void setEnriquecimento(String enriquecimento) {
		this.enriquecimento = enriquecimento;
	}

	
}
