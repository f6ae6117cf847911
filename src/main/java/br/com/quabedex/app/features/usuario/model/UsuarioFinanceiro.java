/*
 * JPA entity for one movement on a user's account: when it happened, a description, an operation
 * kind from OperacaoFinanceiraEnum and an amount. Each row belongs to exactly one Usuario, which
 * Bean Validation requires, and many rows may point to the same user.
 */
package br.com.quabedex.app.features.usuario.model;

import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.shared.model.OperacaoFinanceiraEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A credit or debit entry on a user's balance.
 */
@Entity
@DynamicUpdate
public class UsuarioFinanceiro implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotNull
	@ManyToOne
	private Usuario usuario;

	private LocalDateTime dataHora;

	private String descricao;

	/**
	 * Stored by constant name, so renaming an OperacaoFinanceiraEnum constant stops existing rows
	 * with the old name from loading.
	 */
	@Enumerated(EnumType.STRING)
	private OperacaoFinanceiraEnum operacao;

	/**
	 * Nullable amount with no declared scale. Nothing here enforces a sign or a minimum value.
	 */
	private BigDecimal valor;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public OperacaoFinanceiraEnum getOperacao() {
		return operacao;
	}

	public void setOperacao(OperacaoFinanceiraEnum operacao) {
		this.operacao = operacao;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

}
