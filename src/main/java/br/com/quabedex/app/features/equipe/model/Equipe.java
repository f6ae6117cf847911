/*
 * JPA entity of a named team that belongs to exactly one Estrutura. The link is kept on the member
 * side, so Equipe holds no collection of its users.
 */
package br.com.quabedex.app.features.equipe.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A team of users inside an estrutura; estrutura_usuario.equipe_id points to it.
 */
@Entity
@DynamicUpdate
public class Equipe implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Both the name and the owning estrutura are required by Bean Validation constraints.
	 */
	@NotNull
	private String nome;

	@NotNull
	@ManyToOne
	private Estrutura estrutura;

	/**
	 * Creation timestamp without a time zone; nothing in this class sets it, so callers must fill
	 * it.
	 */
	private LocalDateTime dataHoraCriacao;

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

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

}
