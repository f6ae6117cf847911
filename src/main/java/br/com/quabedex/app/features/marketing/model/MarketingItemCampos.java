/*
 * JPA entity with one row per extra column of a campaign item, linked to that item by a
 * many-to-one reference with no cascade. A header name, a free-length value and an optional
 * position are stored with each row. The class has plain accessors and no logic. @DynamicUpdate
 * writes only changed columns when a value or position is edited.
 */
package br.com.quabedex.app.features.marketing.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One extra column of a campaign row: the header (campo, e.g. "#nome") and this row's value. posicao
 * is the template field position, null for columns the template does not use.
 */
@Entity
@DynamicUpdate
@Table(name = "marketing_item_campos")
public class MarketingItemCampos implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * This side holds the foreign key, so the row belongs to an item only after this is set and
	 * the item is saved.
	 */
	@ManyToOne
	private MarketingItem marketingItem;

	private String campo;

	/**
	 * TEXT, so long cell values are stored whole rather than cut to a default VARCHAR length.
	 */
	@Column(columnDefinition = "TEXT")
	private String valor;

	/**
	 * Boxed and possibly null, so compare or unbox only after a null check.
	 */
	private Integer posicao;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public MarketingItem getMarketingItem() {
		return marketingItem;
	}

	public void setMarketingItem(MarketingItem marketingItem) {
		this.marketingItem = marketingItem;
	}

	public String getCampo() {
		return campo;
	}

	public void setCampo(String campo) {
		this.campo = campo;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public Integer getPosicao() {
		return posicao;
	}

	public void setPosicao(Integer posicao) {
		this.posicao = posicao;
	}

}
