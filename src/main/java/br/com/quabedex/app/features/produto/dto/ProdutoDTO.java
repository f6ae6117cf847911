/*
 * Holds one row of a product query. Category and estrutura tipo are plain name strings, not
 * entities, so nothing else is loaded with it.
 */
package br.com.quabedex.app.features.produto.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One product row of the products export (findProdutos), with category and estrutura tipo names.
 * Mapped as a JPA entity so query rows can be bound to it.
 */
@Entity
public class ProdutoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Must be unique within one result, because JPA would map rows that share an id to the same
	 * instance.
	 */
	@Id
	private Long id;

	private String nome;

	private String categoria;

	private Boolean ativo;

	private String origem;

	/**
	 * BigDecimal keeps the exact decimal values that come back from the query.
	 */
	private BigDecimal valor;

	private BigDecimal descontoPrateleira;

	/**
	 * Boxed flags, so a null from the query stays null instead of becoming false.
	 */
	private Boolean compromissoMensal;

	private Boolean somaQuantidade;

	/**
	 * Name of the estrutura tipo, filled from the query.
	 */
	private String estruturaTipo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCategoria() {
		return categoria;
	}

	public void setCategoria(String categoria) {
		this.categoria = categoria;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public String getOrigem() {
		return origem;
	}

	public void setOrigem(String origem) {
		this.origem = origem;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public BigDecimal getDescontoPrateleira() {
		return descontoPrateleira;
	}

	public void setDescontoPrateleira(BigDecimal descontoPrateleira) {
		this.descontoPrateleira = descontoPrateleira;
	}

	public Boolean getCompromissoMensal() {
		return compromissoMensal;
	}

	public void setCompromissoMensal(Boolean compromissoMensal) {
		this.compromissoMensal = compromissoMensal;
	}

	public Boolean getSomaQuantidade() {
		return somaQuantidade;
	}

	public void setSomaQuantidade(Boolean somaQuantidade) {
		this.somaQuantidade = somaQuantidade;
	}

	public String getEstruturaTipo() {
		return estruturaTipo;
	}

	public void setEstruturaTipo(String estruturaTipo) {
		this.estruturaTipo = estruturaTipo;
	}

}
