/*
 * JPA entity mapped to table trescx_log that holds one phone call record. It keeps the extension
 * and destination as strings, a status string, a recording key, three timestamps and three
 * durations. It links by a many-to-one foreign key to the EstruturaUsuario the call belongs to.
 * Instances are plain mutable beans filled through setters, and Hibernate writes only the changed
 * columns on update.
 */
package br.com.quabedex.app.features.trescx.model;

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
import java.time.LocalTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One call reported by the 3CX webhook: extension, destination, status, times and the stored recording.
 */
@Entity
@DynamicUpdate
@Table(name = "trescx_log")
public class TrescxLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The database identity column assigns this on insert, so it stays null until the entity is
	 * persisted and flushed.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many-to-one with the default fetch, so loading a log also loads this EstruturaUsuario
	 * eagerly. Null is allowed because no NotNull is declared.
	 */
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String ramal;

	private String destino;

	private String status;

	private String hashGravacao;

	private LocalDateTime dataHoraInicio;

	private LocalDateTime dataHoraAtendimento;

	private LocalDateTime dataHoraFim;

	/**
	 * These three durations are stored as LocalTime, so each must be under 24 hours. For example,
	 * a 75-second conversation is held as 00:01:15.
	 */
	private LocalTime talking;

	private LocalTime ring;

	private LocalTime total;

	/**
	 * Required by IEntity. Returns null before the first persist.
	 */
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

	public String getRamal() {
		return ramal;
	}

	public void setRamal(String ramal) {
		this.ramal = ramal;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getHashGravacao() {
		return hashGravacao;
	}

	public void setHashGravacao(String hashGravacao) {
		this.hashGravacao = hashGravacao;
	}

	public LocalDateTime getDataHoraInicio() {
		return dataHoraInicio;
	}

	public void setDataHoraInicio(LocalDateTime dataHoraInicio) {
		this.dataHoraInicio = dataHoraInicio;
	}

	public LocalDateTime getDataHoraAtendimento() {
		return dataHoraAtendimento;
	}

	public void setDataHoraAtendimento(LocalDateTime dataHoraAtendimento) {
		this.dataHoraAtendimento = dataHoraAtendimento;
	}

	public LocalDateTime getDataHoraFim() {
		return dataHoraFim;
	}

	public void setDataHoraFim(LocalDateTime dataHoraFim) {
		this.dataHoraFim = dataHoraFim;
	}

	public LocalTime getTalking() {
		return talking;
	}

	public void setTalking(LocalTime talking) {
		this.talking = talking;
	}

	public LocalTime getRing() {
		return ring;
	}

	public void setRing(LocalTime ring) {
		this.ring = ring;
	}

	public LocalTime getTotal() {
		return total;
	}

	public void setTotal(LocalTime total) {
		this.total = total;
	}

}
