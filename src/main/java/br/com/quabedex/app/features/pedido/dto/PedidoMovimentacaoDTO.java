/*
 * Carries one activity movement as an immutable value. It is not an entity; per its class comment,
 * a JPQL constructor expression builds it. Every field is final and set only in the constructor,
 * so instances have no setters and cannot change.
 */
package br.com.quabedex.app.features.pedido.dto;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * One movement of an activity with its number, the mover's login and the client, built by the
 * JPQL constructor expression in PedidoMovimentacaoRepository.findByListPedido.
 */
public class PedidoMovimentacaoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long pedidoId;
	private final String numero;
	private final String login;
	private final String cnpj;
	private final String nomeCliente;
	private final LocalDateTime dataHoraMovimentacao;
	private final String descricao;

	/**
	 * A JPQL constructor expression matches arguments by position and type. Reordering or retyping
	 * these parameters breaks the query unless its select list changes to match.
	 */
	public PedidoMovimentacaoDTO(Long pedidoId, String numero, String login, String cnpj, String nomeCliente,
			LocalDateTime dataHoraMovimentacao, String descricao) {
		this.pedidoId = pedidoId;
		this.numero = numero;
		this.login = login;
		this.cnpj = cnpj;
		this.nomeCliente = nomeCliente;
		this.dataHoraMovimentacao = dataHoraMovimentacao;
		this.descricao = descricao;
	}

	public Long getPedidoId() {
		return pedidoId;
	}

	public String getNumero() {
		return numero;
	}

	public String getLogin() {
		return login;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public LocalDateTime getDataHoraMovimentacao() {
		return dataHoraMovimentacao;
	}

	public String getDescricao() {
		return descricao;
	}
}
