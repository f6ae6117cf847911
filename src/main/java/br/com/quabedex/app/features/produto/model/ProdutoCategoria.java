/*
 * JPA entity for a product category that belongs to an estrutura tipo and, when that tipo keeps
 * exclusive products, also to one estrutura. Equality by id makes a freshly loaded copy match an
 * instance already held elsewhere.
 */
package br.com.quabedex.app.features.produto.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Product category of an estrutura tipo, or of one estrutura when the tipo has exclusive products.
 */
@Entity
@DynamicUpdate
@Table(name = "produto_categoria")
public class ProdutoCategoria implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotNull
	private String nome;

	/**
	 * New categories are visible on the panel unless this is changed.
	 */
	private Boolean visivelPainel = Boolean.TRUE;

	@ManyToOne
	private EstruturaTipo estruturaTipo;

	/**
	 * Set only for categories of an estrutura whose tipo has exclusive products. Shared categories
	 * leave it null.
	 */
	@ManyToOne
	private Estrutura estrutura;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Boolean getVisivelPainel() {
		return visivelPainel;
	}

	public void setVisivelPainel(Boolean visivelPainel) {
		this.visivelPainel = visivelPainel;
	}

	public EstruturaTipo getEstruturaTipo() {
		return estruturaTipo;
	}

	public void setEstruturaTipo(EstruturaTipo estruturaTipo) {
		this.estruturaTipo = estruturaTipo;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	/**
	 * Equality by id, so a category loaded again (for example a product's categoria) matches the
	 * ComboBox item of the same row.
	 */
	@Override
	public int hashCode() {
		// An unsaved category hashes to 0. Its hash changes once the id is assigned on save, so an
		// instance put in a HashSet before saving cannot be found there afterwards.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ProdutoCategoria other = (ProdutoCategoria) obj;
		// A null id matches only the same instance, so two unsaved categories with equal names are
		// never equal.
		return id != null && id.equals(other.id);
	}

}
