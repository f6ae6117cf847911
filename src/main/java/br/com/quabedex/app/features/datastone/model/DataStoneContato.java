/*
 * JPA child row of DataStone holding one contact value and its type; its dataStone field stores
 * the link to the parent, so the parent's contatos set alone does not attach a row.
 */
package br.com.quabedex.app.features.datastone.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A phone or e-mail of an enrichment record.
 */
@Entity
@DynamicUpdate
@Table(name = "data_stone_contato")
public class DataStoneContato implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Not required by any constraint, so a contact saved without it loses its parent link.
	 */
	@ManyToOne
	private DataStone dataStone;

	@Enumerated(EnumType.STRING)
	private DataStoneContatoTipoEnum tipo;

	private String valor;

	/**
	 * No-argument constructor needed by JPA to build instances when loading rows.
	 */
	public DataStoneContato() {
	}

	/**
	 * Sets the parent link together with the type and value; id stays null until the database
	 * assigns it under IDENTITY.
	 */
	public DataStoneContato(DataStone dataStone, DataStoneContatoTipoEnum tipo, String valor) {
		this.dataStone = dataStone;
		this.tipo = tipo;
		this.valor = valor;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public DataStone getDataStone() {
		return dataStone;
	}

	public void setDataStone(DataStone dataStone) {
		this.dataStone = dataStone;
	}

	public DataStoneContatoTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(DataStoneContatoTipoEnum tipo) {
		this.tipo = tipo;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
