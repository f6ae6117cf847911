/*
 * Entity for table pessoa holding one person's name, documents, contacts, birth date and role,
 * linked to a Cliente that JSON serialization skips. Three constructors cover JPA loading, a
 * name-only person for a client, and a full contact record without client or role. Unlike the
 * entities above, its hash falls back to the object's identity while id is null.
 */
package br.com.quabedex.app.features.pessoa.model;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A person of a client (partner, contact...) with documents, phones, e-mail and role. Equal by id
 * once saved, otherwise only to itself.
 */
@Entity
@DynamicUpdate
@Table(name = "pessoa")
public class Pessoa implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	@JsonIgnore
	private Cliente cliente;

	private String nome;

	private String cpf;

	private String rg;

	private String email;

	private String celular;

	private String telefone2;

	private LocalDate nascimento;

	private String papel;

	/**
	 * JPA requires this constructor to instantiate rows.
	 */
	public Pessoa() {
	}

	public Pessoa(Cliente cliente, String nome) {
		this.cliente = cliente;
		this.nome = nome;
	}

	/**
	 * Leaves cliente and papel null, so the caller must set cliente before the person belongs to a
	 * client.
	 */
	public Pessoa(String nome, String cpf, String rg, String email, String celular, String telefone2, LocalDate nascimento) {
		this.nome = nome;
		this.cpf = cpf;
		this.rg = rg;
		this.email = email;
		this.celular = celular;
		this.telefone2 = telefone2;
		this.nascimento = nascimento;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Reads other.id directly. Two unsaved persons are equal only when they are the same
		// object.
		return obj instanceof Pessoa other && id != null && id.equals(other.id);
	}

	@Override
	public int hashCode() {
		// While the person is unsaved, the identity hash spreads distinct new persons across hash
		// buckets. Once id is set to, say, 42, the hash becomes Long.hashCode(42) = 42, so the
		// value changes when the person is saved.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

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

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getRg() {
		return rg;
	}

	public void setRg(String rg) {
		this.rg = rg;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}

	public String getTelefone2() {
		return telefone2;
	}

	public void setTelefone2(String telefone2) {
		this.telefone2 = telefone2;
	}

	public LocalDate getNascimento() {
		return nascimento;
	}

	public void setNascimento(LocalDate nascimento) {
		this.nascimento = nascimento;
	}

	public String getPapel() {
		return papel;
	}

	public void setPapel(String papel) {
		this.papel = papel;
	}
}
