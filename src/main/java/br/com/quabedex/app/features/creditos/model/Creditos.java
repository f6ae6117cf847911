/*
 * JPA entity with no logic of its own: whoever writes a movement decides the sign of valor and
 * computes saldo, since nothing in this class derives one from the other or from earlier rows.
 */
package br.com.quabedex.app.features.creditos.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One movement of a user's credit statement: a negative valor is a debit, saldo is the balance after it.
 */
@Entity
@DynamicUpdate
public class Creditos implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many movements per user; bean validation rejects a movement saved without its user.
	 */
	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	@NotNull
	private LocalDateTime dataHora;

	private String ocorrencia;

	/**
	 * BigDecimal keeps amounts exact; unlike saldo it is required.
	 */
	@NotNull
	private BigDecimal valor;

	/**
	 * Nullable, so a movement can be stored before its balance is known.
	 */
	private BigDecimal saldo;

	@Override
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

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getOcorrencia() {
		return ocorrencia;
	}

	public void setOcorrencia(String ocorrencia) {
		this.ocorrencia = ocorrencia;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public BigDecimal getSaldo() {
		return saldo;
	}

	public void setSaldo(BigDecimal saldo) {
		this.saldo = saldo;
	}
}
