/*
 * JPA entity holding one column mapping for an import, with the tipo and campo enums beside the
 * header text and column index described below. Hibernate generates the id on insert, and
 * @DynamicUpdate makes it write only the changed columns on update.
 */
package br.com.quabedex.app.features.importacoes.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Position of one field in the files of an import tipo: the header text (nome) and the 0-based column
 * (posicao) where campo is read.
 */
@Entity
@DynamicUpdate
public class Importacoes implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the entity is persisted; the database's identity column assigns it on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Stored as the constant's name (EnumType.STRING), so reordering ImportacoesTipoEnum constants
	 * is harmless but renaming one leaves rows holding the old name unmappable.
	 */
	@NotNull
	@Enumerated(EnumType.STRING)
	private ImportacoesTipoEnum tipo;

	/**
	 * Stored by name, with the same rule as tipo.
	 */
	@NotNull
	@Enumerated(EnumType.STRING)
	private ImportacoesCampoEnum campo;

	@NotNull
	private String nome;

	@NotNull
	private Integer posicao;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ImportacoesTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(ImportacoesTipoEnum tipo) {
		this.tipo = tipo;
	}

	public ImportacoesCampoEnum getCampo() {
		return campo;
	}

	public void setCampo(ImportacoesCampoEnum campo) {
		this.campo = campo;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Integer getPosicao() {
		return posicao;
	}

	public void setPosicao(Integer posicao) {
		this.posicao = posicao;
	}

}
