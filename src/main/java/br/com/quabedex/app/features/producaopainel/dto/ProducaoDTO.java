package br.com.quabedex.app.features.producaopainel.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * One cell of the production panel query: quantity and value of a line/column pair.
 * Mapped as a JPA entity so query rows can be bound to it. The String id must be unique per row.
 */
@Entity
public class ProducaoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	private String nomeLinha;

	private String nomeColuna;

	private Integer quantidade;

	private Double valor;

	private Integer posicaoLinha;

	private Integer posicaoColuna;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNomeLinha() {
		return nomeLinha;
	}

	public void setNomeLinha(String nomeLinha) {
		this.nomeLinha = nomeLinha;
	}

	public String getNomeColuna() {
		return nomeColuna;
	}

	public void setNomeColuna(String nomeColuna) {
		this.nomeColuna = nomeColuna;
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

	public Integer getPosicaoLinha() {
		return posicaoLinha;
	}

	public void setPosicaoLinha(Integer posicaoLinha) {
		this.posicaoLinha = posicaoLinha;
	}

	public Integer getPosicaoColuna() {
		return posicaoColuna;
	}

	public void setPosicaoColuna(Integer posicaoColuna) {
		this.posicaoColuna = posicaoColuna;
	}

}
