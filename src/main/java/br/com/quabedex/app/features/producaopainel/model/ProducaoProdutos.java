/*
 * JPA entity that joins one panel line to one product, one row per pair. It keeps Object equality
 * and does not override equals or hashCode.
 */
package br.com.quabedex.app.features.producaopainel.model;

import br.com.quabedex.app.features.produto.model.Produto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

/**
 * Links a panel row to a product. Equality is by identity, so its hash stays stable in the row's
 * HashSet across insert.
 */
@Entity
@Table(name = "producao_produtos")
public class ProducaoProdutos implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Left out of JSON, so serializing this link does not serialize its owning line as well.
	 */
	@JsonIgnore
	@ManyToOne
	private ProducaoLinhas producaoLinhas;

	/**
	 * Checked by Bean Validation, so a link without a product is rejected before it is saved.
	 */
	@NotNull
	@ManyToOne
	private Produto produto;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ProducaoLinhas getProducaoLinhas() {
		return producaoLinhas;
	}

	public void setProducaoLinhas(ProducaoLinhas producaoLinhas) {
		this.producaoLinhas = producaoLinhas;
	}

	public Produto getProduto() {
		return produto;
	}

	public void setProduto(Produto produto) {
		this.produto = produto;
	}

}
