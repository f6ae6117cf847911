/*
 * Read-only entity filled from native query columns by field name. @Immutable keeps Hibernate from
 * writing setter changes back, so the setters change only the in-memory row. Comparing by id lets
 * a collection swap an old row for a freshly read one with the same id.
 */
package br.com.quabedex.app.features.cliente.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;
import java.util.Objects;

/**
 * One row of the client search (ClienteRepositoryImpl.filterCliente), read from native SQL. Equal
 * by id, so a refreshed row replaces the shown one.
 */
@Entity
@Immutable
public class ClienteDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Hibernate keeps one instance per id in a session, so duplicate ids in one result come back
	 * as the same object.
	 */
	@Id
	private Long id;

	private String cpfCnpj;

	private String nome;

	private String tags;

	private String bairro;

	private String cidade;

	private String estado;

	private String cep;

	private String logradouro;

	private String numero;

	private String complemento;

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// A row with a null id equals no other object; the pattern match also rejects null and
		// objects of other types.
		if (!(obj instanceof ClienteDTO other) || id == null) {
			return false;
		}
		return Objects.equals(id, other.id);
	}

	@Override
	public int hashCode() {
		// Example: two rows with id 12 hash alike even if their other columns differ. Rows without
		// an id fall back to identity hashes, matching equals.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getLogradouro() {
		return logradouro;
	}

	public void setLogradouro(String logradouro) {
		this.logradouro = logradouro;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getComplemento() {
		return complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}
}
