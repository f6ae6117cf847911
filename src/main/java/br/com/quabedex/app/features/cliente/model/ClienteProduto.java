/*
 * Maps a row of cliente_produto that links one client, one supplier and one product-name entry,
 * together with counts, money amounts and two calendar dates. All three links are many-to-one, so
 * many product rows may point at the same client, supplier or entry, and JPA loads them eagerly by
 * default. It declares no equals or hashCode, so instances compare by identity.
 */
package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A product a client holds with a supplier: quantity, days, daily value, discount and dates.
 */
@Entity
@DynamicUpdate
@Table(name = "cliente_produto")
public class ClienteProduto implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * This is the owning side of the link, so the foreign key column lives in cliente_produto.
	 */
	@ManyToOne
	private Cliente cliente;

	@ManyToOne
	private ClienteFornecedor clienteFornecedor;

	@ManyToOne
	private ClienteProdutoCadastro clienteProdutoCadastro;

	/**
	 * A boxed Integer, so an unset quantity reads as null rather than zero, and arithmetic on it
	 * must check for null first.
	 */
	private Integer quantidade;

	private Integer quantidadeDias;

	/**
	 * BigDecimal keeps exact decimal amounts. Compare them with compareTo, because equals also
	 * weighs scale, so 10.0 and 10.00 are not equal under equals.
	 */
	private BigDecimal valor;

	private BigDecimal desconto;

	/**
	 * dataAtivacao and dataFidelidade are LocalDate values, plain calendar days with no time or
	 * zone, and either may be null.
	 */
	private LocalDate dataAtivacao;

	private LocalDate dataFidelidade;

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

	public ClienteFornecedor getClienteFornecedor() {
		return clienteFornecedor;
	}

	public void setClienteFornecedor(ClienteFornecedor clienteFornecedor) {
		this.clienteFornecedor = clienteFornecedor;
	}

	public ClienteProdutoCadastro getClienteProdutoCadastro() {
		return clienteProdutoCadastro;
	}

	public void setClienteProdutoCadastro(ClienteProdutoCadastro clienteProdutoCadastro) {
		this.clienteProdutoCadastro = clienteProdutoCadastro;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	public Integer getQuantidadeDias() {
		return quantidadeDias;
	}

	public void setQuantidadeDias(Integer quantidadeDias) {
		this.quantidadeDias = quantidadeDias;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public BigDecimal getDesconto() {
		return desconto;
	}

	public void setDesconto(BigDecimal desconto) {
		this.desconto = desconto;
	}

	public LocalDate getDataAtivacao() {
		return dataAtivacao;
	}

	public void setDataAtivacao(LocalDate dataAtivacao) {
		this.dataAtivacao = dataAtivacao;
	}

	public LocalDate getDataFidelidade() {
		return dataFidelidade;
	}

	public void setDataFidelidade(LocalDate dataFidelidade) {
		this.dataFidelidade = dataFidelidade;
	}
}
