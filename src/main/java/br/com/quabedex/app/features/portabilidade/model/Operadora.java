package br.com.quabedex.app.features.portabilidade.model;

import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.shared.model.OperadoraEnum;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A telephone carrier of the portability base: its code in the base (e.g. the RN1 code), its name
 * and, when known, the carrier group it belongs to.
 */
@Entity
@DynamicUpdate
public class Operadora implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(unique = true)
	private String codigo;

	private String nome;

	/**
	 * Null when the carrier is none of the known groups.
	 */
	@Enumerated(EnumType.STRING)
	private OperadoraEnum abreviacao;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public OperadoraEnum getAbreviacao() {
		return abreviacao;
	}

	public void setAbreviacao(OperadoraEnum abreviacao) {
		this.abreviacao = abreviacao;
	}
}
