/*
 * Maps a JPA entity for a file attached to an activity. It links the activity and the uploading
 * user, and keeps the file's display name, its storage key and the upload time. Equality uses the
 * database id, so instances loaded separately with the same id are equal.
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
 * A file attached to an activity; the stored object's key is hashArquivo plus the original extension.
 */
@Entity
@DynamicUpdate
@Table(name = "pedido_anexo")
public class PedidoAnexo implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side; the pedido_anexo row holds the activity's foreign key.
	 */
	@ManyToOne
	private Pedido pedido;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String nomeArquivo;

	/**
	 * Per the class comment, the stored object's key is this value plus the extension of
	 * nomeArquivo.
	 */
	private String hashArquivo;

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

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public String getHashArquivo() {
		return hashArquivo;
	}

	public void setHashArquivo(String hashArquivo) {
		this.hashArquivo = hashArquivo;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null id, so every unsaved attachment hashes to 0.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PedidoAnexo other)) {
			return false;
		}
		// A null id equals only the same instance. For example, two new attachments are unequal,
		// while two loaded copies with id 7 are equal.
		return id != null && id.equals(other.getId());
	}
}
