package br.com.quabedex.app.features.portabilidade.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Portability record of one phone number (DDD + number as a Long): the carrier that holds it now
 * and when it was ported.
 */
@Entity
@DynamicUpdate
public class Portabilidade implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long telefone;

	/**
	 * Nullable: the base may hold a number whose carrier is unknown.
	 */
	@ManyToOne
	private Operadora operadora;

	private LocalDateTime dataHora;

	public Long getTelefone() {
		return telefone;
	}

	public void setTelefone(Long telefone) {
		this.telefone = telefone;
	}

	public Operadora getOperadora() {
		return operadora;
	}

	public void setOperadora(Operadora operadora) {
		this.operadora = operadora;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}
}
