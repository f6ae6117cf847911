/*
 * JPA entity in table data_stone that owns its contact and partner rows. Both sets are mapped by
 * the children's dataStone field with all operations cascaded and orphans removed, so saving this
 * record saves the children, and a child dropped from a set has its row deleted on flush. The set
 * setters go through replace, which keeps the managed set instance and swaps its content; each
 * child added must have its own dataStone set to this record, since that field stores the link.
 */
package br.com.quabedex.app.features.datastone.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The enrichment data last received for one CPF/CNPJ: identity, address, company size, contacts and
 * partners. Each import replaces the contacts and partners.
 */
@Entity
@DynamicUpdate
@Table(name = "data_stone")
public class DataStone implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Unique, so inserting a second record for the same document fails.
	 */
	@Column(unique = true)
	private String cpfCnpj;

	private String nome;

	private String nomeMae;

	private LocalDate dataNascimento;

	private String bairro;

	private String cep;

	private String cidade;

	private String complemento;

	private String estado;

	private String logradouro;

	private String numero;

	/**
	 * Kept as received text, not as a number.
	 */
	private String funcionarios;

	private LocalDateTime dataHoraConsulta;

	/**
	 * EAGER, so contacts load with every read of the parent; the field starts as an empty set, so
	 * a new instance never returns null.
	 */
	@OneToMany(mappedBy = "dataStone", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private Set<DataStoneContato> contatos = new HashSet<>();

	@OneToMany(mappedBy = "dataStone", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private Set<DataStoneSocios> socios = new HashSet<>();

	/**
	 * Keeps the mapped set instance and replaces its content, so the previous rows are removed.
	 */
	public void setContatos(Set<DataStoneContato> contatos) {
		this.contatos = replace(this.contatos, contatos);
	}

	public void setSocios(Set<DataStoneSocios> socios) {
		this.socios = replace(this.socios, socios);
	}

	/**
	 * null as the current set is replaced by a new one; passing the same instance returns it
	 * untouched, because clearing it first would wipe the only copy of the data.
	 */
	private static <T> Set<T> replace(Set<T> atual, Set<T> novo) {
		if (atual == null) {
			atual = new HashSet<>();
		}
		if (atual == novo) {
			return atual;
		}
		// The copy is taken before clear so the new content survives even if novo is backed by
		// atual; e.g. atual {c} and novo {a,b} end as {a,b}, and c is deleted as an orphan. A null
		// novo empties the set.
		Set<T> copia = novo == null ? new HashSet<>() : new HashSet<>(novo);
		atual.clear();
		atual.addAll(copia);
		return atual;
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

	public String getNomeMae() {
		return nomeMae;
	}

	public void setNomeMae(String nomeMae) {
		this.nomeMae = nomeMae;
	}

	public LocalDate getDataNascimento() {
		return dataNascimento;
	}

	public void setDataNascimento(LocalDate dataNascimento) {
		this.dataNascimento = dataNascimento;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCep() {
		return cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getCidade() {
		return cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getComplemento() {
		return complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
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

	public String getFuncionarios() {
		return funcionarios;
	}

	public void setFuncionarios(String funcionarios) {
		this.funcionarios = funcionarios;
	}

	public LocalDateTime getDataHoraConsulta() {
		return dataHoraConsulta;
	}

	public void setDataHoraConsulta(LocalDateTime dataHoraConsulta) {
		this.dataHoraConsulta = dataHoraConsulta;
	}

	/**
	 * Returns the live managed set, so adding to or removing from it is persisted through cascade
	 * and orphan removal.
	 */
	public Set<DataStoneContato> getContatos() {
		return contatos;
	}

	public Set<DataStoneSocios> getSocios() {
		return socios;
	}
}
