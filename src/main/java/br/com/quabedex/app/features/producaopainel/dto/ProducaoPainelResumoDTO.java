package br.com.quabedex.app.features.producaopainel.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One group of the dashboard summary (name, month, user) with its summed quantity and value.
 * Mapped as a JPA entity so query rows can be bound to it. The String id must be unique per row.
 */
@Entity
public class ProducaoPainelResumoDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String id;

	private String nome;

	private Long quantidade;

	private BigDecimal valor;

	private String mesAno;

	private String loginUsuario;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Long getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Long quantidade) {
		this.quantidade = quantidade;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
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

}
