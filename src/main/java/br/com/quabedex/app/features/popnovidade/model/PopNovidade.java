/*
 * Entity for a pop-up with a title and a video link, plus the set of users kept in its join table.
 * getVistos hands out the live set, so adding to it on a managed entity writes a join-table row on
 * flush.
 */
package br.com.quabedex.app.features.popnovidade.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A news pop-up with a video, shown to users until they have seen it.
 */
@Entity
@DynamicUpdate
public class PopNovidade implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY leaves id null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String titulo;

	private String linkVideo;

	/**
	 * Users who chose not to see it again (table pop_novidade_visto).
	 */
	@ManyToMany
	@JoinTable(name = "pop_novidade_visto")
	private Set<EstruturaUsuario> vistos = new HashSet<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getLinkVideo() {
		return linkVideo;
	}

	public void setLinkVideo(String linkVideo) {
		this.linkVideo = linkVideo;
	}

	/**
	 * There is no setter, so callers change membership through this set. A many-to-many loads
	 * lazily by default, so reading it after the session closes can throw
	 * LazyInitializationException.
	 */
	public Set<EstruturaUsuario> getVistos() {
		return vistos;
	}

}
