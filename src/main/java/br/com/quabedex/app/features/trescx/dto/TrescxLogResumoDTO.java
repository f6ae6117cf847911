/*
 * Holds one per-user summary row produced by TrescxLogRepositoryImpl.getResumo, filled by matching
 * the query's column aliases to the snake_case forms of these fields. The counts are row totals,
 * and the duration fields are sums of whole seconds rather than times of day.
 */
package br.com.quabedex.app.features.trescx.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

@Entity
public class TrescxLogResumoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private String id;
	@NotNull
	private String loginUsuario;
	@NotNull
	private String ramal;
	@NotNull
	private Integer quantidade;
	@NotNull
	private Integer talking;
	private Integer ring;
	private Integer tempoTotal;
	/**
	 * Counts only the logs whose talking is not null.
	 */
	private Integer quantosFalados;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLoginUsuario() {
		return loginUsuario;
	}

	public void setLoginUsuario(String loginUsuario) {
		this.loginUsuario = loginUsuario;
	}

	public String getRamal() {
		return ramal;
	}

	public void setRamal(String ramal) {
		this.ramal = ramal;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	public Integer getTalking() {
		return talking;
	}

	public void setTalking(Integer talking) {
		this.talking = talking;
	}

	public Integer getRing() {
		return ring;
	}

	public void setRing(Integer ring) {
		this.ring = ring;
	}

	/**
	 * @return the tempoTotal
	 */
	public Integer getTempoTotal() {
		return tempoTotal;
	}

	/**
	 * @param tempoTotal the tempoTotal to set
	 */
	public void setTempoTotal(Integer tempoTotal) {
		this.tempoTotal = tempoTotal;
	}

	/**
	 * @return the quantosFalados
	 */
	public Integer getQuantosFalados() {
		return quantosFalados;
	}

	/**
	 * @param quantosFalados the quantosFalados to set
	 */
	public void setQuantosFalados(Integer quantosFalados) {
		this.quantosFalados = quantosFalados;
	}

}
