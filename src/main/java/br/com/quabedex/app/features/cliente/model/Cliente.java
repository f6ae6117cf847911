/*
 * JPA entity for a client record: address, online-account and manager credentials, classification
 * and four child collections. Each collection is mapped by the child's cliente field and loaded
 * eagerly with the client. The collection setters never swap the set object; replace copies the
 * new content into the existing set, so Hibernate sees the removals and deletes those children.
 * Getters hand out the live sets, so changes made through them reach the database on the next
 * flush.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pessoa.model.Pessoa;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A client (company or person) of one estrutura, identified there by its digits-only cpfCnpj. Its
 * contacts, responsáveis, people and due-day entries are saved and removed with it. tags is a
 * comma-separated list read by find_in_set in native SQL.
 */
@Entity
@DynamicUpdate
@Table(name = "cliente")
public class Cliente implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * estrutura scopes the client; no uniqueness of cpfCnpj per estrutura is declared here.
	 */
	@ManyToOne
	private Estrutura estrutura;

	private String cpfCnpj;

	private String nome;

	/**
	 * Defaults to an empty string, so a new client starts with no tags rather than null; setTags
	 * can still store null.
	 */
	private String tags = "";

	private String bairro;

	private String cidade;

	private String estado;

	private String cep;

	private String logradouro;

	private String numero;

	private String complemento;

	/**
	 * Mapped to a TEXT column instead of a default-length varchar, so long notes fit.
	 */
	@Column(columnDefinition = "TEXT")
	private String observacao;

	private String inscricaoEstadual;

	private String loginContaOnline;

	private String senhaContaOnline;

	private String cpfContaOnline;

	private String loginGestor;

	private String senhaGestor;

	private Integer tempoMedio;

	private Boolean cadastroWhatsapp;

	/**
	 * Nothing in this class stamps dataHoraAtualizacao; it holds whatever callers set.
	 */
	private LocalDateTime dataHoraAtualizacao;

	@ManyToOne
	private ClienteClassificacao clienteClassificacao;

	/**
	 * mappedBy makes ClienteContato.cliente the owning side, so each contact added here must also
	 * have its cliente set, or its foreign key is written as null. Eager loading of all four sets
	 * pulls every child row whenever a client is loaded.
	 */
	@OneToMany(mappedBy = "cliente", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private Set<ClienteContato> clienteContato = new HashSet<>();

	@OneToMany(mappedBy = "cliente", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private Set<ClienteResponsavel> clienteResponsavel = new HashSet<>();

	@OneToMany(mappedBy = "cliente", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private Set<Pessoa> pessoas = new HashSet<>();

	@OneToMany(mappedBy = "cliente", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private Set<ClienteVencimento> vencimentos = new HashSet<>();

	/**
	 * The collection setters keep the mapped set instance (Hibernate tracks orphans through it) and
	 * replace its content.
	 */
	public void setClienteContato(Set<ClienteContato> clienteContato) {
		this.clienteContato = replace(this.clienteContato, clienteContato);
	}

	public void setClienteResponsavel(Set<ClienteResponsavel> clienteResponsavel) {
		this.clienteResponsavel = replace(this.clienteResponsavel, clienteResponsavel);
	}

	public void setPessoas(Set<Pessoa> pessoas) {
		this.pessoas = replace(this.pessoas, pessoas);
	}

	public void setVencimentos(Set<ClienteVencimento> vencimentos) {
		this.vencimentos = replace(this.vencimentos, vencimentos);
	}

	/**
	 * The set returned is always atual, or a new set when atual was null. Example: with atual {a,
	 * b} and novo {b, c}, the copy holds {b, c}, atual is cleared and refilled, and a becomes an
	 * orphan that is deleted on flush. A null novo empties the set, and passing the same set
	 * object returns it untouched.
	 */
	private static <T> Set<T> replace(Set<T> atual, Set<T> novo) {
		if (atual == null) {
			atual = new HashSet<>();
		}
		if (atual == novo) {
			return atual;
		}
		// Copying detaches the entity from the caller's set, so later edits to novo do not reach
		// the client.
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

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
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

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public String getInscricaoEstadual() {
		return inscricaoEstadual;
	}

	public void setInscricaoEstadual(String inscricaoEstadual) {
		this.inscricaoEstadual = inscricaoEstadual;
	}

	public String getLoginContaOnline() {
		return loginContaOnline;
	}

	public void setLoginContaOnline(String loginContaOnline) {
		this.loginContaOnline = loginContaOnline;
	}

	public String getSenhaContaOnline() {
		return senhaContaOnline;
	}

	public void setSenhaContaOnline(String senhaContaOnline) {
		this.senhaContaOnline = senhaContaOnline;
	}

	public String getCpfContaOnline() {
		return cpfContaOnline;
	}

	public void setCpfContaOnline(String cpfContaOnline) {
		this.cpfContaOnline = cpfContaOnline;
	}

	public String getLoginGestor() {
		return loginGestor;
	}

	public void setLoginGestor(String loginGestor) {
		this.loginGestor = loginGestor;
	}

	public String getSenhaGestor() {
		return senhaGestor;
	}

	public void setSenhaGestor(String senhaGestor) {
		this.senhaGestor = senhaGestor;
	}

	public Integer getTempoMedio() {
		return tempoMedio;
	}

	public void setTempoMedio(Integer tempoMedio) {
		this.tempoMedio = tempoMedio;
	}

	public Boolean getCadastroWhatsapp() {
		return cadastroWhatsapp;
	}

	public void setCadastroWhatsapp(Boolean cadastroWhatsapp) {
		this.cadastroWhatsapp = cadastroWhatsapp;
	}

	public LocalDateTime getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

	public ClienteClassificacao getClienteClassificacao() {
		return clienteClassificacao;
	}

	public void setClienteClassificacao(ClienteClassificacao clienteClassificacao) {
		this.clienteClassificacao = clienteClassificacao;
	}

	/**
	 * Returns the live mapped set. Adding or removing here changes what is saved, and removed
	 * elements are deleted as orphans.
	 */
	public Set<ClienteContato> getClienteContato() {
		return clienteContato;
	}

	public Set<ClienteResponsavel> getClienteResponsavel() {
		return clienteResponsavel;
	}

	public Set<Pessoa> getPessoas() {
		return pessoas;
	}

	public Set<ClienteVencimento> getVencimentos() {
		return vencimentos;
	}
}
