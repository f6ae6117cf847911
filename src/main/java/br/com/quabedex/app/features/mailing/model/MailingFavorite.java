/*
 * JPA entity with one row per favorite mark: it links one mailing record to one estrutura user,
 * keyed by its own generated id. The mapping does not declare the pair unique. Both links are
 * plain many-to-one references without cascade, so the mailing and the user must already exist
 * when the mark is saved.
 */
package br.com.quabedex.app.features.mailing.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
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
 * A company of the mailing base that a user marked as favorite.
 */
@Entity
@DynamicUpdate
@Table(name = "mailing_favorite")
public class MailingFavorite implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many-to-one fetches eagerly by default in JPA, so loading a favorite also loads its mailing
	 * and, through that, the mailing's eager child sets.
	 */
	@ManyToOne
	private Mailing mailing;

	/**
	 * Also eager by default, so the user row comes along with each favorite.
	 */
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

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

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

}
