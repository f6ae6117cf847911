/*
 * JPA entity for the grid_order table, where each row keeps one saved column order for a user
 * structure, grid name and pedido type, with the column keys held in listaColunas as one
 * comma-separated string. The id comes from the database identity column. With @DynamicUpdate,
 * Hibernate's UPDATE sets only changed columns, so re-saving a new order writes just listaColunas.
 * pedidoTipo has no @NotNull, unlike the user structure, grid name and column list.
 */
package br.com.quabedex.app.components.grid.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@DynamicUpdate
@Table(name = "grid_order")
public class GridOrder implements IEntity, Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;
	/**
	 * Both enums are stored by constant name, so renaming a constant leaves old rows unreadable,
	 * while reordering constants is harmless.
	 */
	@Enumerated(EnumType.STRING)
	private PedidoTipoEnum pedidoTipo;
	@NotNull
	@Enumerated(EnumType.STRING)
	private GridNameEnum gridName;
	@NotNull
	private String listaColunas;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public GridNameEnum getGridName() {
		return gridName;
	}

	public void setGridName(GridNameEnum gridName) {
		this.gridName = gridName;
	}

	public String getListaColunas() {
		return listaColunas;
	}

	public void setListaColunas(String listaColunas) {
		this.listaColunas = listaColunas;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public PedidoTipoEnum getPedidoTipo() {
		return pedidoTipo;
	}

	public void setPedidoTipo(PedidoTipoEnum pedidoTipo) {
		this.pedidoTipo = pedidoTipo;
	}

}
