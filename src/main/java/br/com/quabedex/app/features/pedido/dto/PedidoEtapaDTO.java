/*
 * Holds one row of a native SQL query: an activity's number, its current stage name and its last
 * update time. Per its class comment, it is mapped as an @Entity only to receive that query's
 * rows.
 */
package br.com.quabedex.app.features.pedido.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * An activity with its current stage name and last update, read by native SQL (PedidoRepositoryImpl.findByEtapaAndAtualizacao); not a stored table.
 */
@Entity
public class PedidoEtapaDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	private String numero;

	/**
	 * Holds the stage's name as text, not a reference to the stage entity.
	 */
	private String status;

	private LocalDateTime dataAtualizacao;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public LocalDateTime getDataAtualizacao() {
		return dataAtualizacao;
	}

	public void setDataAtualizacao(LocalDateTime dataAtualizacao) {
		this.dataAtualizacao = dataAtualizacao;
	}
}
