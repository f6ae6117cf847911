/*
 * JPA entity that records a file attached to a Usuario. It keeps the stored key, the display name,
 * when it was recorded and which EstruturaUsuario did it. The Usuario link is mandatory under Bean
 * Validation, and the EstruturaUsuario link is optional.
 */
package br.com.quabedex.app.features.usuario.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A file attached to a user: stored under hashArquivo, uploaded by estruturaUsuario.
 */
@Entity
@DynamicUpdate
public class UsuarioAnexo implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many-to-one, so one user can own many attachments. Validation rejects saving an attachment
	 * without a user.
	 */
	@NotNull
	@ManyToOne
	private Usuario usuario;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * Only a storage key and a separate display name are kept; this entity holds no file content.
	 */
	private String hashArquivo;

	private String nomeArquivo;

	/**
	 * Date and time without a zone, so its meaning depends on the clock of whatever code set it.
	 */
	private LocalDateTime dataHora;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public String getHashArquivo() {
		return hashArquivo;
	}

	public void setHashArquivo(String hashArquivo) {
		this.hashArquivo = hashArquivo;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

}
