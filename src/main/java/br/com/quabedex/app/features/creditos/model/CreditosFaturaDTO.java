/*
 * Reduced entity that `findNotaEmitida` fills from a native query through the columns `id`,
 * `enotas_id` and `link_pdf_enotas`. `@DynamicUpdate` makes Hibernate put only the changed columns
 * in each UPDATE.
 */
package br.com.quabedex.app.features.creditos.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
public class CreditosFaturaDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	/**
	 * The column names come from the default naming of these fields and must match the columns the
	 * native query selects.
	 */
	private String enotasId;
	private String linkPdfEnotas;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

}
