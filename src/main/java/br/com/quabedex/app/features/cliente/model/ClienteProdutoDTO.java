/*
 * Read-only row shape for a native query that joins client products with their product and
 * supplier names. @Immutable tells Hibernate never to write changes of these objects back. With no
 * setters, the fields are filled through field access, which the @Id on a field selects. The
 * query's result columns have to line up with these fields.
 */
package br.com.quabedex.app.features.cliente.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.Immutable;
import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * A client product with its product and supplier names, read from native SQL for exports.
 */
@Entity
@Immutable
public class ClienteProdutoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	private Long clienteId;

	/**
	 * The product and supplier arrive as plain name strings, not as entities.
	 */
	private String produtoCadastro;

	private String fornecedor;

	private Integer quantidade;

	private Integer quantidadeDias;

	private BigDecimal valor;

	private BigDecimal desconto;

	private LocalDate dataAtivacao;

	private LocalDate dataFidelidade;

	public Long getId() {
		return id;
	}

	public Long getClienteId() {
		return clienteId;
	}

	public String getProdutoCadastro() {
		return produtoCadastro;
	}

	public String getFornecedor() {
		return fornecedor;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public Integer getQuantidadeDias() {
		return quantidadeDias;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public BigDecimal getDesconto() {
		return desconto;
	}

	public LocalDate getDataAtivacao() {
		return dataAtivacao;
	}

	public LocalDate getDataFidelidade() {
		return dataFidelidade;
	}
}
