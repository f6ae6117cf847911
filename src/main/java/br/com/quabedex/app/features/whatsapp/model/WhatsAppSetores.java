/*
 * Maps the whatsapp_setores table: a named sector of one structure with an active flag and a
 * position. Equality is by database id, just as in WhatsAppRespostaCategoria.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Sector of a structure's WhatsApp service desk; attendants belong to one and transfers can target it.
 */
@Entity
@Table(name = "whatsapp_setores")
@DynamicUpdate
public class WhatsAppSetores implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many sectors may share one structure.
	 */
	@ManyToOne
	private Estrutura estrutura;

	@NotNull
	private String nome;

	@NotNull
	private Boolean ativo;

	/**
	 * An Integer position that validation requires; this mapping declares no uniqueness for it.
	 */
	@NotNull
	private Integer posicao;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public Integer getPosicao() {
		return posicao;
	}

	public void setPosicao(Integer posicao) {
		this.posicao = posicao;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Pattern-matching instanceof accepts subclasses such as Hibernate proxies and binds other
		// in the same step.
		if (!(obj instanceof WhatsAppSetores other)) {
			return false;
		}
		// Unsaved sectors, whose id is null, are equal only to themselves.
		return id != null && id.equals(other.getId());
	}

	@Override
	public int hashCode() {
		// The hash is 0 until the insert assigns an id, so it changes at that point.
		return Objects.hashCode(id);
	}
}
