/*
 * JPA entity for sac_etapa that holds only its database-generated id; tickets, ticket types and
 * stage-change rows refer to it through many-to-one references. With @DynamicUpdate, updates write
 * only the changed columns.
 */
package br.com.quabedex.app.features.sac.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A stage of the SAC (customer service) ticket flow.
 */
@Entity
@DynamicUpdate
@Table(name = "sac_etapa")
public class SacEtapa implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
