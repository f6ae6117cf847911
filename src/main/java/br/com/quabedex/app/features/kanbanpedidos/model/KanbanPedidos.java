/*
 * Maps each row of kanban_pedidos, pairing one structure user with one order stage and storing a
 * name, an optional background colour and a position. Repository queries sort one user's rows of
 * an order type by that position. The service refuses to save a row whose structure user is null.
 */
package br.com.quabedex.app.features.kanbanpedidos.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * DynamicUpdate makes Hibernate write only the changed columns, so an update that moves position
 * alone sets just that column.
 */
@Entity
@DynamicUpdate
@Table(name = "kanban_pedidos")
public class KanbanPedidos implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database assigns the key on insert, and updatable=false keeps it out of every UPDATE.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(updatable = false)
	private Long id;

	/**
	 * Both associations are required by validation and left out of JSON, so serialised rows carry
	 * only id, name, colour and position.
	 */
	@NotNull
	@ManyToOne
	@JsonIgnore
	private EstruturaUsuario estruturaUsuario;

	@NotNull
	@OneToOne
	@JsonIgnore
	private PedidoEtapa pedidoEtapa;

	@NotNull
	private String nome;

	private String backgroundColor;

	@NotNull
	private Integer position;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public PedidoEtapa getPedidoEtapa() {
		return pedidoEtapa;
	}

	public void setPedidoEtapa(PedidoEtapa pedidoEtapa) {
		this.pedidoEtapa = pedidoEtapa;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}
}
