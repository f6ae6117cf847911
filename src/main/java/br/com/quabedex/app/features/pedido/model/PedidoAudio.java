/*
 * Maps a JPA entity for a recorded audio note on an activity. It holds the activity, the recording
 * user, a display name, the storage key in hashGravacao and the time of recording. Equality uses
 * the database id, so two loaded copies of one row compare equal.
 */
package br.com.quabedex.app.features.pedido.model;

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
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A recorded audio note of an activity; hashGravacao is the stored object's key.
 */
@Entity
@DynamicUpdate
@Table(name = "pedido_audio")
public class PedidoAudio implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side; the pedido_audio row holds the activity's foreign key.
	 */
	@ManyToOne
	private Pedido pedido;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String nomeAudio;

	/**
	 * Per the class comment, this alone is the stored object's key, with no extension added as
	 * PedidoAnexo adds one.
	 */
	private String hashGravacao;

	private LocalDateTime dataHora;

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

	public String getNomeAudio() {
		return nomeAudio;
	}

	public void setNomeAudio(String nomeAudio) {
		this.nomeAudio = nomeAudio;
	}

	public String getHashGravacao() {
		return hashGravacao;
	}

	public void setHashGravacao(String hashGravacao) {
		this.hashGravacao = hashGravacao;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, so unsaved notes share a bucket but stay distinct under equals.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PedidoAudio other)) {
			return false;
		}
		// An unsaved note, with a null id, equals only itself; saved notes are equal when their
		// ids match.
		return id != null && id.equals(other.getId());
	}
}
