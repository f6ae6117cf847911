/*
 * JPA entity for table unsubscribe that pairs an e-mail address with an EstruturaTipo. It is a
 * mutable bean with an identity-generated id, and Hibernate updates only the columns that changed.
 */
package br.com.quabedex.app.features.unSubscribe.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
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
 * An e-mail address that asked to receive no more e-mails from an estrutura tipo.
 */
@Entity
@DynamicUpdate
@Table(name = "unsubscribe")
public class Unsubscribe implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored as given, with no case normalization and no declared uniqueness, so the same address
	 * may appear in several rows, even for the same EstruturaTipo.
	 */
	private String email;

	@ManyToOne
	private EstruturaTipo estruturaTipo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public EstruturaTipo getEstruturaTipo() {
		return estruturaTipo;
	}

	public void setEstruturaTipo(EstruturaTipo estruturaTipo) {
		this.estruturaTipo = estruturaTipo;
	}
}
