/*
 * JPA entity for table mailing_contato that holds one contact value of a given
 * MailingTipoContatoEnum type for a Mailing. Constructors cover the type and value alone, those
 * plus the mailing, and all fields with an explicit id. Equality uses mailing, tipo and valor and
 * never id.
 */
package br.com.quabedex.app.features.mailing.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "mailing_contato")
public class MailingContato implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Left out of JSON output, so a serialized contact carries no Mailing.
	 */
	@OneToOne
	@JsonIgnore
	private Mailing mailing;

	/**
	 * Stored as the constant's name, so rows saved under an old name no longer map after a
	 * constant is renamed.
	 */
	@NotNull
	@Enumerated(EnumType.STRING)
	private MailingTipoContatoEnum tipo;

	@NotNull
	private String valor;

	public MailingContato() {
		super();
	}

	/**
	 * Leaves id and mailing null; setMailing attaches the contact to a Mailing later.
	 */
	public MailingContato(MailingTipoContatoEnum tipo, String valor) {
		super();
		this.tipo = tipo;
		this.valor = valor;
	}

	public MailingContato(Long id, Mailing mailing, MailingTipoContatoEnum tipo, String valor) {
		super();
		this.id = id;
		this.mailing = mailing;
		this.tipo = tipo;
		this.valor = valor;
	}

	public MailingContato(Mailing mailing, MailingTipoContatoEnum tipo, String valor) {
		super();
		this.mailing = mailing;
		this.tipo = tipo;
		this.valor = valor;
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Mailing getMailing() {
		return mailing;
	}

	public void setMailing(Mailing mailing) {
		this.mailing = mailing;
	}

	public MailingTipoContatoEnum getTipo() {
		return tipo;
	}

	public void setTipo(MailingTipoContatoEnum tipo) {
		this.tipo = tipo;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	/**
	 * Starts at 5 and folds in mailing, tipo and valor with factor 97, the same fields that equals
	 * compares.
	 */
	@Override
	public int hashCode() {
		int hash = 5;
		hash = 97 * hash + Objects.hashCode(this.mailing);
		hash = 97 * hash + Objects.hashCode(this.tipo);
		hash = 97 * hash + Objects.hashCode(this.valor);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// valor is compared first, then mailing. tipo is compared with != because enum constants
		// are single instances.
		final MailingContato other = (MailingContato) obj;
		if (!Objects.equals(this.valor, other.valor)) {
			return false;
		}
		if (!Objects.equals(this.mailing, other.mailing)) {
			return false;
		}
		if (this.tipo != other.tipo) {
			return false;
		}
		return true;
	}

}
