package br.com.quabedex.app.features.estrutura.model;

import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.shared.model.OperadoraEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Product line of an estrutura: id is an EstruturaTipoEnum value and nome the enum name.
 */
@Entity
@DynamicUpdate
public class EstruturaTipo implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	private String nome;

	@Enumerated(EnumType.STRING)
	private OperadoraEnum operadora;

	private String vindiApiToken;

	/**
	 * True when each estrutura of this type has its own products; otherwise they are shared by the type.
	 */
	private boolean produtoExclusivo;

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

	public OperadoraEnum getOperadora() {
		return operadora;
	}

	public void setOperadora(OperadoraEnum operadora) {
		this.operadora = operadora;
	}

	public String getVindiApiToken() {
		return vindiApiToken;
	}

	public void setVindiApiToken(String vindiApiToken) {
		this.vindiApiToken = vindiApiToken;
	}

	public boolean isProdutoExclusivo() {
		return produtoExclusivo;
	}

	public void setProdutoExclusivo(boolean produtoExclusivo) {
		this.produtoExclusivo = produtoExclusivo;
	}

}
