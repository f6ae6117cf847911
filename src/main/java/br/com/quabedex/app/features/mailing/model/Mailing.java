/*
 * JPA entity for one record of the mailing base: a generated id, a document number that must be
 * unique, registry data and an address. Three child sets are mapped by each child's own mailing
 * field, so that field is the owner of the link. A child added to a set without its mailing set
 * gets no foreign key. With cascade ALL and orphanRemoval, saving or deleting the mailing does the
 * same to its children, and removing a child from a set deletes its row on flush. equals and
 * hashCode use only the document, so instances can sit in hash sets before they are saved.
 */
package br.com.quabedex.app.features.mailing.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A company (or person) of the mailing base, as synced from the Receita: registry data, address, and
 * its activities, contacts and partners, which are saved and deleted along with it. The address
 * getters never return null.
 */
@Entity
@DynamicUpdate
@Table(name = "mailing")
public class Mailing implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The database refuses a second row with the same document, which is what lets equals rely on
	 * this field alone.
	 */
	@Column(unique = true)
	private String cpfCnpj;

	private String nome;

	private String nomeFantasia;

	private String logradouro;

	private String numero;

	private String complemento;

	private String bairro;

	private String cidade;

	private String estado;

	private String cep;

	/**
	 * Boxed, so an unknown area code stays null rather than 0.
	 */
	private Integer ddd;

	private String situacao;

	private String matrizFilial;

	private String naturezaJuridica;

	private String porte;

	private String opcaoMei;

	private String opcaoSimples;

	/**
	 * BigDecimal keeps the amount exact; compare values with compareTo, since equals also compares
	 * scale (10.0 and 10.00 differ).
	 */
	private BigDecimal capitalSocial;

	private LocalDate dataAbertura;

	private LocalDate dataSituacao;

	private LocalDate dataOpcaoSimples;

	private LocalDateTime dataHoraAtualizacao;

	/**
	 * EAGER on all three sets means each loaded mailing also pulls its activities, contacts and
	 * partners. Loading a page of mailings therefore loads every child of each one.
	 */
	@OneToMany(mappedBy = "mailing", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<MailingAtividade> atividades = new HashSet<>();

	@OneToMany(mappedBy = "mailing", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<MailingContato> contatos = new HashSet<>();

	@OneToMany(mappedBy = "mailing", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<MailingSocio> socios = new HashSet<>();

	@Override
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

	public String getNomeFantasia() {
		return nomeFantasia;
	}

	public void setNomeFantasia(String nomeFantasia) {
		this.nomeFantasia = nomeFantasia;
	}

	public String getLogradouro() {
		// The mapping uses field access (@Id is on the field), so Hibernate reads the raw field
		// and a null column stays null in the database. Only callers of this getter see "" instead
		// of null, so joining address parts never prints "null". The same holds for the other
		// address getters down to getCep.
		return logradouro == null ? "" : logradouro;
	}

	public void setLogradouro(String logradouro) {
		this.logradouro = logradouro;
	}

	public String getNumero() {
		return numero == null ? "" : numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getComplemento() {
		return complemento == null ? "" : complemento;
	}

	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}

	public String getBairro() {
		return bairro == null ? "" : bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCidade() {
		return cidade == null ? "" : cidade;
	}

	public void setCidade(String cidade) {
		this.cidade = cidade;
	}

	public String getEstado() {
		return estado == null ? "" : estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getCep() {
		return cep == null ? "" : cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public Integer getDdd() {
		return ddd;
	}

	public void setDdd(Integer ddd) {
		this.ddd = ddd;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public String getMatrizFilial() {
		return matrizFilial;
	}

	public void setMatrizFilial(String matrizFilial) {
		this.matrizFilial = matrizFilial;
	}

	public String getNaturezaJuridica() {
		return naturezaJuridica;
	}

	public void setNaturezaJuridica(String naturezaJuridica) {
		this.naturezaJuridica = naturezaJuridica;
	}

	public String getPorte() {
		return porte;
	}

	public void setPorte(String porte) {
		this.porte = porte;
	}

	public String getOpcaoMei() {
		return opcaoMei;
	}

	public void setOpcaoMei(String opcaoMei) {
		this.opcaoMei = opcaoMei;
	}

	public String getOpcaoSimples() {
		return opcaoSimples;
	}

	public void setOpcaoSimples(String opcaoSimples) {
		this.opcaoSimples = opcaoSimples;
	}

	public BigDecimal getCapitalSocial() {
		return capitalSocial;
	}

	public void setCapitalSocial(BigDecimal capitalSocial) {
		this.capitalSocial = capitalSocial;
	}

	public LocalDate getDataAbertura() {
		return dataAbertura;
	}

	public void setDataAbertura(LocalDate dataAbertura) {
		this.dataAbertura = dataAbertura;
	}

	public LocalDate getDataSituacao() {
		return dataSituacao;
	}

	public void setDataSituacao(LocalDate dataSituacao) {
		this.dataSituacao = dataSituacao;
	}

	public LocalDate getDataOpcaoSimples() {
		return dataOpcaoSimples;
	}

	public void setDataOpcaoSimples(LocalDate dataOpcaoSimples) {
		this.dataOpcaoSimples = dataOpcaoSimples;
	}

	public LocalDateTime getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

	public Set<MailingAtividade> getAtividades() {
		return atividades;
	}

	/**
	 * orphanRemoval ties Hibernate to the set instance it loaded, so on a managed mailing clear
	 * and refill the set returned by the getter rather than passing in a new one.
	 */
	public void setAtividades(Set<MailingAtividade> atividades) {
		this.atividades = atividades;
	}

	public Set<MailingContato> getContatos() {
		return contatos;
	}

	public void setContatos(Set<MailingContato> contatos) {
		this.contatos = contatos;
	}

	public Set<MailingSocio> getSocios() {
		return socios;
	}

	public void setSocios(Set<MailingSocio> socios) {
		this.socios = socios;
	}

	/**
	 * Equality by document (unique), leaving the child sets out, so children hashed with their
	 * mailing keep their place in the sets when the mailing gets its id.
	 */
	@Override
	public int hashCode() {
		// Objects.hashCode gives 0 for a null document, so mailings without a document all share
		// one hash bucket.
		return Objects.hashCode(cpfCnpj);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Mailing other = (Mailing) obj;
		// With a null document this is false for any other instance, so two unsaved mailings
		// without a document stay distinct even though they hash the same.
		return cpfCnpj != null && cpfCnpj.equals(other.cpfCnpj);
	}

}
