/*
 * JPA join entity tying one PedidoItemSolicitacao to a panel row, using a many-to-one foreign key
 * to ProducaoLinhas and a required one-to-one foreign key to the solicitation. ProducaoLinhas
 * cascades every operation to these rows through its producaoTipoSolicitacao set and deletes any
 * removed from it.
 */
package br.com.quabedex.app.features.producaopainel.model;

import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;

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
@Table(name = "producao_tipo_solicitacao")
public class ProducaoTipoSolicitacao implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side of ProducaoLinhas.producaoTipoSolicitacao and left out of JSON. The row's link
	 * to a line is written only from this field.
	 */
	@JsonIgnore
	@ManyToOne
	private ProducaoLinhas producaoLinhas;

	/**
	 * Validated as non-null; as a one-to-one it maps a single foreign key column in this table.
	 */
	@NotNull
	@OneToOne
	private PedidoItemSolicitacao pedidoItemSolicitacao;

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

	public PedidoItemSolicitacao getPedidoItemSolicitacao() {
		return pedidoItemSolicitacao;
	}

	public void setPedidoItemSolicitacao(PedidoItemSolicitacao pedidoItemSolicitacao) {
		this.pedidoItemSolicitacao = pedidoItemSolicitacao;
	}

}
