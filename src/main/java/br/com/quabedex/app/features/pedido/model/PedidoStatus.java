/*
 * Records one stay of an order in a workflow step as a JPA entity: the Pedido and the PedidoEtapa,
 * who moved it in and when, who moved it out and when, plus a free-text movimentacao. Only the
 * order and the step are required, so the exit user and time may stay null on a saved row.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "pedido_status")
public class PedidoStatus implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Generated by the identity column on insert; equals and hashCode are not overridden, so two
	 * loaded copies of the same row compare by object reference.
	 */
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
	
	@OneToOne
	@NotNull
	private Pedido pedido;
	
	@NotNull
	@OneToOne
	private PedidoEtapa pedidoEtapa;
	
	/**
	 * The entry and exit users and timestamps carry no validation and are set separately, so
	 * nothing here ties a user to its timestamp or keeps dataHoraEntrou before dataHoraSaiu.
	 */
	@OneToOne
	private EstruturaUsuario estruturaUsuarioEntrou;
	
	private LocalDateTime dataHoraEntrou;
	
	@OneToOne
	private EstruturaUsuario estruturaUsuarioSaiu;
	
	private LocalDateTime dataHoraSaiu;
	
	private String movimentacao;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Pedido getPedido() {
		return pedido;
	}

	public void setPedido(Pedido pedido) {
		this.pedido = pedido;
	}

	public PedidoEtapa getPedidoEtapa() {
		return pedidoEtapa;
	}

	public void setPedidoEtapa(PedidoEtapa pedidoEtapa) {
		this.pedidoEtapa = pedidoEtapa;
	}

	public EstruturaUsuario getEstruturaUsuarioEntrou() {
		return estruturaUsuarioEntrou;
	}

	public void setEstruturaUsuarioEntrou(EstruturaUsuario estruturaUsuarioEntrou) {
		this.estruturaUsuarioEntrou = estruturaUsuarioEntrou;
	}

	public LocalDateTime getDataHoraEntrou() {
		return dataHoraEntrou;
	}

	public void setDataHoraEntrou(LocalDateTime dataHoraEntrou) {
		this.dataHoraEntrou = dataHoraEntrou;
	}

	public EstruturaUsuario getEstruturaUsuarioSaiu() {
		return estruturaUsuarioSaiu;
	}

	public void setEstruturaUsuarioSaiu(EstruturaUsuario estruturaUsuarioSaiu) {
		this.estruturaUsuarioSaiu = estruturaUsuarioSaiu;
	}

	public LocalDateTime getDataHoraSaiu() {
		return dataHoraSaiu;
	}

	public void setDataHoraSaiu(LocalDateTime dataHoraSaiu) {
		this.dataHoraSaiu = dataHoraSaiu;
	}

	public String getMovimentacao() {
		return movimentacao;
	}

	public void setMovimentacao(String movimentacao) {
		this.movimentacao = movimentacao;
	}
	
	
}
