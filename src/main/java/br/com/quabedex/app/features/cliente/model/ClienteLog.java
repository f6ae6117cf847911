/*
 * Maps one row of cliente_log, tying a client and an estrutura usuário to a timestamp and a free
 * text. It declares no equals or hashCode, so two instances are equal only when they are the same
 * object. The database assigns the id on insert, and it is null before that.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import jakarta.persistence.Column;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One line of a client's change history: who, when and what.
 */
@Entity
@DynamicUpdate
@Table(name = "cliente_log")
public class ClienteLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Cliente cliente;

	/**
	 * A LocalDateTime holds no zone or offset, so readers must assume the same zone the writer
	 * used.
	 */
	private LocalDateTime dataHora;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * columnDefinition goes into the generated DDL exactly as written, so the column is typed
	 * LONGTEXT instead of the default varchar.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String log;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}
}
