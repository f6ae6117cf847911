/*
 * JPA join entity that places one PedidoEtapa in a panel column, using a many-to-one foreign key
 * to ProducaoColunas and a required one-to-one foreign key to the PedidoEtapa. ProducaoColunas
 * cascades all operations to these rows and deletes any removed from its set.
 */
package br.com.quabedex.app.features.producaopainel.model;

import br.com.quabedex.app.features.pedido.model.PedidoEtapa;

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
@Table(name = "producao_pedido_etapa")
public class ProducaoPedidoEtapa implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private ProducaoColunas producaoColunas;

	/**
	 * Validated as non-null, so each row must name a PedidoEtapa before saving.
	 */
	@NotNull
	@OneToOne
	private PedidoEtapa pedidoEtapa;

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

	public PedidoEtapa getPedidoEtapa() {
		return pedidoEtapa;
	}

	public void setPedidoEtapa(PedidoEtapa pedidoEtapa) {
		this.pedidoEtapa = pedidoEtapa;
	}

}
