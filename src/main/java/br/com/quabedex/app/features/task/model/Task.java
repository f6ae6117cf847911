/*
 * JPA entity for a task owned by one EstruturaUsuario, holding a title, a description of any
 * length, a done flag and a creation time. @DynamicUpdate makes updates write only the changed
 * columns.
 */
package br.com.quabedex.app.features.task.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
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
 * A to-do item of one estruturaUsuario.
 */
@Entity
@DynamicUpdate
public class Task implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Bean Validation rejects a Task without an owner when validation runs on persist.
	 */
	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String titulo;

	/**
	 * A TEXT column, so the description is not limited by the default column length.
	 */
	@Column(columnDefinition = "TEXT")
	private String descricao;

	/**
	 * A primitive boolean cannot hold null, so a new Task starts as not done.
	 */
	private boolean concluido;

	/**
	 * Not filled automatically; whoever creates the Task must set it.
	 */
	private LocalDateTime dataHoraCriacao;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public boolean isConcluido() {
		return concluido;
	}

	public void setConcluido(boolean concluido) {
		this.concluido = concluido;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

}
