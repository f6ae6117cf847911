/*
 * Maps a JPA entity that records an e-mail sent about an activity. It stores the activity, the
 * sending user, the recipients, the subject, the full body and the send time. Equality uses the
 * id, and @DynamicUpdate writes only the columns that changed.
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
 * An e-mail sent about an activity.
 */
@Entity
@DynamicUpdate
@Table(name = "pedido_email")
public class PedidoEmail implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owning side; the pedido_email row holds the activity's foreign key.
	 */
	@ManyToOne
	private Pedido pedido;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * TEXT allows a long recipient list kept as one string.
	 */
	@Column(columnDefinition = "TEXT")
	private String destinatarios;

	private String assunto;

	/**
	 * LONGTEXT gives the full e-mail body more room than the MEDIUMTEXT used by the notification
	 * message columns.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String mensagem;

	/**
	 * The send time, which PedidoEmailDTO exposes under the same name.
	 */
	private LocalDateTime dataHoraEnvio;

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

	public String getDestinatarios() {
		return destinatarios;
	}

	public void setDestinatarios(String destinatarios) {
		this.destinatarios = destinatarios;
	}

	public String getAssunto() {
		return assunto;
	}

	public void setAssunto(String assunto) {
		this.assunto = assunto;
	}

	public String getMensagem() {
		return mensagem;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}

	public LocalDateTime getDataHoraEnvio() {
		return dataHoraEnvio;
	}

	public void setDataHoraEnvio(LocalDateTime dataHoraEnvio) {
		this.dataHoraEnvio = dataHoraEnvio;
	}

	@Override
	public int hashCode() {
		// Objects.hashCode returns 0 for a null id, so an unsaved e-mail hashes to 0.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PedidoEmail other)) {
			return false;
		}
		// Loaded copies with the same id are equal; an unsaved e-mail equals only itself.
		return id != null && id.equals(other.getId());
	}
}
