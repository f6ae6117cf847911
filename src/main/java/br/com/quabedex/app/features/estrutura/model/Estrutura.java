/*
 * JPA entity of a tenant: its name, tax data, active flag and required product type. Identity
 * follows the database id, so equals and hashCode let loaded copies of the same row match in sets
 * and combo boxes, while unsaved instances match only themselves.
 */
package br.com.quabedex.app.features.estrutura.model;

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
 * A tenant (table estrutura): its name is the login domain, estruturaTipo its product line.
 */
@Entity
@DynamicUpdate
public class Estrutura implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Required by Bean Validation, while cpfCnpj and razaoSocial may be left empty.
	 */
	@NotNull
	private String nome;

	private String cpfCnpj;

	private String razaoSocial;

	private String estado;

	/**
	 * Primitive boolean, so a new estrutura starts as inactive until it is set.
	 */
	private boolean ativo;

	@NotNull
	@ManyToOne
	private EstruturaTipo estruturaTipo;

	/**
	 * Update timestamp; this class never sets it.
	 */
	private LocalDateTime dataHoraAtualizacao;

	/**
	 * Two instances are equal when they carry the same non-null id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also accepts subclasses such as lazy-loading proxies, which is why the other
		// side's id is read through getId() and not from its field.
		if (!(o instanceof Estrutura)) {
			return false;
		}
		// Two unsaved instances, both with null ids, are never equal, even when all their other
		// data is the same.
		return id != null && id.equals(((Estrutura) o).getId());
	}

	@Override
	public int hashCode() {
		// Before saving, the identity hash keeps unsaved instances apart. Once the id is assigned
		// the hash changes, so put instances into hashed sets only after they have an id.
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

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

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getRazaoSocial() {
		return razaoSocial;
	}

	public void setRazaoSocial(String razaoSocial) {
		this.razaoSocial = razaoSocial;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public EstruturaTipo getEstruturaTipo() {
		return estruturaTipo;
	}

	public void setEstruturaTipo(EstruturaTipo estruturaTipo) {
		this.estruturaTipo = estruturaTipo;
	}

	public LocalDateTime getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

}
