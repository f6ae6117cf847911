/*
 * JPA entity holding a String id and two nullable Long identifiers, read and written through plain
 * accessors with no validation or derived values.
 */
package br.com.quabedex.app.features.producaopainel.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

@Entity
public class ProducaoEtapaDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	private Long etapaId;
	private Long colunaId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Long getEtapaId() {
		return etapaId;
	}

	public void setEtapaId(Long etapaId) {
		this.etapaId = etapaId;
	}

	public Long getColunaId() {
		return colunaId;
	}

	public void setColunaId(Long colunaId) {
		this.colunaId = colunaId;
	}

}
