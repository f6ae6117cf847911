/*
 * JPA join entity linking one PedidoItemEtapa to a panel column, in the same shape as
 * ProducaoPedidoEtapa. ProducaoColunas maps its producaoPedidoItemEtapa set by this entity's
 * producaoColunas field. It cascades all operations to these rows and deletes any dropped from
 * that set. Equality is object identity, as no equals or hashCode override exists.
 */
package br.com.quabedex.app.features.producaopainel.model;

import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

@Entity
@Table(name = "producao_pedido_Item_etapa")
public class ProducaoPedidoItemEtapa implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of the column link and hidden from JSON. Set it to the column before saving, or
	 * the row is stored with no column.
	 */
	@JsonIgnore
	@ManyToOne
	private ProducaoColunas producaoColunas;

	/**
	 * Required one-to-one foreign key; validation rejects a null value.
	 */
	@NotNull
	@OneToOne
	private PedidoItemEtapa pedidoItemEtapa;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ProducaoColunas getProducaoColunas() {
		return producaoColunas;
	}

	public void setProducaoColunas(ProducaoColunas producaoColunas) {
		this.producaoColunas = producaoColunas;
	}

	public PedidoItemEtapa getPedidoItemEtapa() {
		return pedidoItemEtapa;
	}

	public void setPedidoItemEtapa(PedidoItemEtapa pedidoItemEtapa) {
		this.pedidoItemEtapa = pedidoItemEtapa;
	}

}
