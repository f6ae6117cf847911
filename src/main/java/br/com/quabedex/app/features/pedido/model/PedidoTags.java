/*
 * Stores a tag as a JPA entity, scoped to an Estrutura and optionally to a Usuario, with a
 * category and an order type. Two tags count as equal when they share the same estrutura and tag
 * text. As a result, a set of tags drops duplicates of the same text within one estrutura.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.usuario.model.Usuario;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

@Entity
@Table(name = "pedido_tags")
public class PedidoTags implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

	@OneToOne
    private Estrutura estrutura;
	
	@OneToOne
    private Usuario usuario;
	
	@OneToOne
	private PedidoTagsCategoria pedidoTagsCategoria;
	
	/**
	 * Persisted by constant name, so renaming a PedidoTipoEnum constant leaves older rows holding
	 * text that no longer maps to a constant.
	 */
	@Enumerated(EnumType.STRING)
	private PedidoTipoEnum pedidoTipo;
	
	private String tag;
	
	public PedidoTags() {}
	
	/**
	 * Leaves pedidoTagsCategoria and pedidoTipo null, so the two composed getters below throw
	 * until both are set.
	 */
	public PedidoTags(Estrutura estrutura, Usuario usuario, String tag) {
		this.estrutura=estrutura;
		this.usuario=usuario;
		this.tag=tag;
	}

	/**
	 * Joins the category name and the tag with a space; for example, category A and tag b give "A
	 * b". Throws NullPointerException when no category is set.
	 */
	public String getTagAndCategoria() {
		return this.getPedidoTagsCategoria().getNome()+" "+this.getTag();
	}
	
	/**
	 * Appends the type constant's name in parentheses, so tag a with constant B gives "a(B)";
	 * pedidoTipo must be set first.
	 */
	public String getTagsAndTipo(){
		return this.getTag()+"("+this.getPedidoTipo().name()+")";
	}
	
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public PedidoTipoEnum getPedidoTipo() {
		return pedidoTipo;
	}

	public void setPedidoTipo(PedidoTipoEnum pedidoTipo) {
		this.pedidoTipo = pedidoTipo;
	}

	public PedidoTagsCategoria getPedidoTagsCategoria() {
		return pedidoTagsCategoria;
	}

	public void setPedidoTagsCategoria(PedidoTagsCategoria pedidoTagsCategoria) {
		this.pedidoTagsCategoria = pedidoTagsCategoria;
	}

	/**
	 * Hashes the same two fields that equals compares; with both null the result is 29 * (29 * 5)
	 * = 4205.
	 */
	@Override
	public int hashCode() {
		int hash = 5;
		hash = 29 * hash + Objects.hashCode(this.estrutura);
		hash = 29 * hash + Objects.hashCode(this.tag);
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
		final PedidoTags other = (PedidoTags) obj;
		if (!Objects.equals(this.tag, other.tag)) {
			return false;
		}
		
		if (!Objects.equals(this.estrutura, other.estrutura)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return tag;
	}
	
}
