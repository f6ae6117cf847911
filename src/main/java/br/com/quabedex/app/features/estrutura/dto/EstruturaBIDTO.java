package br.com.quabedex.app.features.estrutura.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

/**
 * Row of the BI export of estruturas: an active estrutura with its default production panel; read by native query only.
 */
@Entity
public class EstruturaBIDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	private String nome;

	private String tipo;

	private Boolean ativo;

	private Long painelId;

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

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public Long getPainelId() {
		return painelId;
	}

	public void setPainelId(Long painelId) {
		this.painelId = painelId;
	}

}
