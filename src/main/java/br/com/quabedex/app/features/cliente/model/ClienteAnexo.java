/*
 * JPA entity recording one attachment of a Cliente: the linked EstruturaUsuario, a timestamp, the
 * storage name and the original file name. No field is filled automatically; callers set dataHora
 * and both names.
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

import org.hibernate.annotations.DynamicUpdate;

/**
 * A file attached to a client: its original name and the name under which it is kept in storage.
 */
@Entity
@DynamicUpdate
@Table(name = "cliente_anexo")
public class ClienteAnexo implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Cliente declares no collection of attachments, so its cascade and orphan removal do not
	 * reach these rows; the link itself has no cascade either.
	 */
	@ManyToOne
	private Cliente cliente;

	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * Not stamped here; it holds whatever time the caller sets.
	 */
	private LocalDateTime dataHora;

	/**
	 * hashArquivo holds the storage name; the file contents are not kept in this table.
	 */
	private String hashArquivo;

	/**
	 * Original file name; nothing here requires it to be unique.
	 */
	private String nomeArquivo;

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
}
