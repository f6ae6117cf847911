/*
 * JPA entity for one outgoing call request in table trescx_chamada. It records the
 * estruturaUsuario, ramal, destino, cpfCnpj, pedidoId and dataHora. trescxLog and hashGravacao are
 * filled only when the call is later linked, so both may be null until then.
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

import org.hibernate.annotations.DynamicUpdate;

/**
 * A click-to-call started from the app (user, number, client document, activity); linked to its
 * TrescxLog and recording when the 3CX webhook reports the call.
 */
@Entity
@DynamicUpdate
@Table(name = "trescx_chamada")
public class TrescxChamada implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String ramal;

	private String destino;

	private String cpfCnpj;

	/**
	 * Empty until the recording is known.
	 */
	private String hashGravacao;

	/**
	 * Stored as a bare id, not as a relation, so no foreign key ties it to another table.
	 */
	private Long pedidoId;

	private LocalDateTime dataHora;

	/**
	 * Many rows may point at the same TrescxLog; the field stays null until the call is matched.
	 */
	@ManyToOne
	private TrescxLog trescxLog;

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

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getHashGravacao() {
		return hashGravacao;
	}

	public void setHashGravacao(String hashGravacao) {
		this.hashGravacao = hashGravacao;
	}

	public Long getPedidoId() {
		return pedidoId;
	}

	public void setPedidoId(Long pedidoId) {
		this.pedidoId = pedidoId;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public TrescxLog getTrescxLog() {
		return trescxLog;
	}

	public void setTrescxLog(TrescxLog trescxLog) {
		this.trescxLog = trescxLog;
	}

}
