/*
 * JPA entity for a flat, denormalized row that holds the production of one order under one panel
 * line and column. Related records are kept as plain id columns and as copied text, so reading a
 * row needs no joins, loads no other entity and cascades nothing. A copied value reflects its
 * source only as of dataAtualizacao.
 */
package br.com.quabedex.app.features.producaopainel.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One summary row of an order's production (line and column of the estrutura's dashboard panel), rebuilt
 * by ProducaoPainelResumoService and read by the dashboard boxes.
 */
@Entity
@DynamicUpdate
@Table(name = "producao_painel_resumo")
public class ProducaoPainelResumo implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Plain Long id columns with no JPA association. The mapping checks none of them, and changing
	 * the order does not update this row.
	 */
	private Long pedidoId;

	private Long estruturaUsuarioId;

	/**
	 * Together with producaoLinhasId, this places the row in one cell of the panel.
	 */
	private Long producaoColunasId;

	private Long producaoLinhasId;

	/**
	 * Both the team id and its name are stored, so boxes can filter by id and show the name
	 * without loading the team.
	 */
	private Long equipeId;

	private String equipe;

	private String grupo;

	private String fila;

	/**
	 * Month and year held as text. Any sorting or filtering on it works on the string as stored.
	 */
	private String mesAno;

	private String loginUsuario;

	/**
	 * Order number and the customer fields below are copies taken when the row was built.
	 */
	private String numero;

	private String cpfCnpj;

	private String nomeCliente;

	private String cidade;

	private String estado;

	/**
	 * Integer quantity and floating-point Double value. Totals summed from valor can carry
	 * floating-point rounding.
	 */
	private Integer quantidade;

	private Double valor;

	/**
	 * Time the row was last rebuilt. It shows how old the copied fields may be.
	 */
	private LocalDateTime dataAtualizacao;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getPedidoId() {
		return pedidoId;
	}

	public void setPedidoId(Long pedidoId) {
		this.pedidoId = pedidoId;
	}

	public Long getEstruturaUsuarioId() {
		return estruturaUsuarioId;
	}

	public void setEstruturaUsuarioId(Long estruturaUsuarioId) {
		this.estruturaUsuarioId = estruturaUsuarioId;
	}

	public Long getProducaoColunasId() {
		return producaoColunasId;
	}

	public void setProducaoColunasId(Long producaoColunasId) {
		this.producaoColunasId = producaoColunasId;
	}

	public Long getProducaoLinhasId() {
		return producaoLinhasId;
	}

	public void setProducaoLinhasId(Long producaoLinhasId) {
		this.producaoLinhasId = producaoLinhasId;
	}

	public Long getEquipeId() {
		return equipeId;
	}

	public void setEquipeId(Long equipeId) {
		this.equipeId = equipeId;
	}

	public String getEquipe() {
		return equipe;
	}

	public void setEquipe(String equipe) {
		this.equipe = equipe;
	}

	public String getGrupo() {
		return grupo;
	}

	public void setGrupo(String grupo) {
		this.grupo = grupo;
	}

	public String getFila() {
		return fila;
	}

	public void setFila(String fila) {
		this.fila = fila;
	}

	public String getMesAno() {
		return mesAno;
	}

	public void setMesAno(String mesAno) {
		this.mesAno = mesAno;
	}

	public String getLoginUsuario() {
		return loginUsuario;
	}

	public void setLoginUsuario(String loginUsuario) {
		this.loginUsuario = loginUsuario;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getNomeCliente() {
		return nomeCliente;
	}

	public void setNomeCliente(String nomeCliente) {
		this.nomeCliente = nomeCliente;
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

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	public Double getValor() {
		return valor;
	}

	public void setValor(Double valor) {
		this.valor = valor;
	}

	public LocalDateTime getDataAtualizacao() {
		return dataAtualizacao;
	}

	public void setDataAtualizacao(LocalDateTime dataAtualizacao) {
		this.dataAtualizacao = dataAtualizacao;
	}

}
