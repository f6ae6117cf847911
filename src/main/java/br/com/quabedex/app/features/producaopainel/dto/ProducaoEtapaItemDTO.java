/*
 * JPA entity holding a Long id and two nullable Long identifiers through plain accessors, with no
 * relationship mapping to other entities.
 */
package br.com.quabedex.app.features.producaopainel.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * This entity follows the same pattern with a Long key.
 */
@Entity
public class ProducaoEtapaItemDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No generation strategy is declared, so the id stays null until assigned and must be set
	 * before the row is persisted.
	 */
	@Id
	private Long id;
	
	private Long etapaItemId;
	private Long colunaId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getEtapaItemId() {
		return etapaItemId;
	}

	public void setEtapaItemId(Long etapaItemId) {
		this.etapaItemId = etapaItemId;
	}

	public Long getColunaId() {
		return colunaId;
	}

	public void setColunaId(Long colunaId) {
		this.colunaId = colunaId;
	}

}
