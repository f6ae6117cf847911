/*
 * Read-only entity whose fields Hibernate fills by field access, since @Id sits on a field.
 * @Immutable stops Hibernate from writing changes back, and the class has only getters and
 * Object's equals.
 */
package br.com.quabedex.app.features.pessoa.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;
import java.time.LocalDate;

/**
 * A person of a client with the client's document and name, read from native SQL for exports.
 */
@Entity
@Immutable
public class PessoaDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is not generated, so it must arrive as a column of the query. Rows that share an id
	 * are treated as one entity within a persistence context.
	 */
	@Id
	private Long id;

	private String cpfCnpj;

	private String nomeCliente;

	private String nomePessoa;

	private String cpf;

	private String rg;

	private String email;

	private String celular;

	private String telefone;

	private LocalDate nascimento;

	private String papel;

	public Long getId() {
		return id;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public String getNomePessoa() {
		return nomePessoa;
	}

	public String getCpf() {
		return cpf;
	}

	public String getRg() {
		return rg;
	}

	public String getEmail() {
		return email;
	}

	public String getCelular() {
		return celular;
	}

	public String getTelefone() {
		return telefone;
	}

	public LocalDate getNascimento() {
		return nascimento;
	}

	public String getPapel() {
		return papel;
	}
}
