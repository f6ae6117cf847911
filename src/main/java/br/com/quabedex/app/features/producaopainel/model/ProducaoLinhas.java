/*
 * JPA entity for one row of a production panel, stored in producao_linhas with a
 * database-generated id and a one-to-one foreign key to its panel. It owns two sets,
 * ProducaoProdutos and ProducaoTipoSolicitacao, both mapped by the children's producaoLinhas
 * field. All operations cascade to the children, and orphan removal deletes any child dropped from
 * a set. Equality and hashing use only id and nome, as in ProducaoColunas.
 */
package br.com.quabedex.app.features.producaopainel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@Entity
@Table(name = "producao_linhas")
public class ProducaoLinhas implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Excluded from JSON; this entity owns the foreign key to the panel.
	 */
	@JsonIgnore
	@OneToOne
	private ProducaoPainel producaoPainel;

	@NotNull
	private String nome;

	@NotNull
	private String nomeBi;

	@NotNull
	private Integer posicaoLinha;

	@NotNull
	@OneToMany(mappedBy = "producaoLinhas", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<ProducaoProdutos> producaoProdutos = new HashSet<>();

	@NotNull
	@OneToMany(mappedBy = "producaoLinhas", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<ProducaoTipoSolicitacao> producaoTipoSolicitacao = new HashSet<>();

	/**
	 * Plain nullable columns, independent of the mapped sets.
	 */
	private String listaProdutoId;

	private String listaTipoSolicitacaoId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ProducaoPainel getProducaoPainel() {
		return producaoPainel;
	}

	public void setProducaoPainel(ProducaoPainel producaoPainel) {
		this.producaoPainel = producaoPainel;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNomeBi() {
		return nomeBi;
	}

	public void setNomeBi(String nomeBi) {
		this.nomeBi = nomeBi;
	}

	public Integer getPosicaoLinha() {
		return posicaoLinha;
	}

	public void setPosicaoLinha(Integer posicaoLinha) {
		this.posicaoLinha = posicaoLinha;
	}

	public String getListaProdutoId() {
		return listaProdutoId;
	}

	public void setListaProdutoId(String listaProdutoId) {
		this.listaProdutoId = listaProdutoId;
	}

	public Set<ProducaoProdutos> getProducaoProdutos() {
		return producaoProdutos;
	}

	public void setProducaoProdutos(Set<ProducaoProdutos> producaoProdutos) {
		this.producaoProdutos = producaoProdutos;
	}

	public Set<ProducaoTipoSolicitacao> getProducaoTipoSolicitacao() {
		return producaoTipoSolicitacao;
	}

	public void setProducaoTipoSolicitacao(Set<ProducaoTipoSolicitacao> producaoTipoSolicitacao) {
		this.producaoTipoSolicitacao = producaoTipoSolicitacao;
	}

	public String getListaTipoSolicitacaoId() {
		return listaTipoSolicitacaoId;
	}

	public void setListaTipoSolicitacaoId(String listaTipoSolicitacaoId) {
		this.listaTipoSolicitacaoId = listaTipoSolicitacaoId;
	}

	/**
	 * Seed 3, multiplier 23: with id 10 and null nome the result is 23 * (23 * 3 + 10) = 23 * 79 =
	 * 1817. The value changes when the generated id is assigned.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		hash = 23 * hash + Objects.hashCode(this.id);
		hash = 23 * hash + Objects.hashCode(this.nome);
		return hash;
	}

	/**
	 * Matches only same-class instances with equal nome and equal id; null ids compare equal to
	 * each other.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ProducaoLinhas other = (ProducaoLinhas) obj;
		if (!Objects.equals(this.nome, other.nome)) {
			return false;
		}
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return true;
	}

}
