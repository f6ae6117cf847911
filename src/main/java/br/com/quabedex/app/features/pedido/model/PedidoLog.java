/*
 * Entity for table pedido_log in which each row ties an activity (Pedido) and the acting
 * EstruturaUsuario to a timestamp and a free-text list of changes. There is only the default
 * constructor, so callers fill entries through setters. equals and hashCode use only the generated
 * id.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One change-log entry of an activity: who changed what, and when.
 */
@Entity
@DynamicUpdate
@Table(name = "pedido_log")
public class PedidoLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Pedido pedido;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private LocalDateTime dataHora;

	/**
	 * The TEXT column definition lets the change text go past the default VARCHAR length of 255.
	 * It takes effect when the schema is generated from the mapping.
	 */
	@Column(columnDefinition = "TEXT")
	private String alteracoes;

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

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getAlteracoes() {
		return alteracoes;
	}

	public void setAlteracoes(String alteracoes) {
		this.alteracoes = alteracoes;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PedidoLog other)) {
			return false;
		}
		// Entries not yet saved have a null id, so each is equal only to itself.
		return id != null && id.equals(other.getId());
	}
}
