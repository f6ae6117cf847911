package br.com.quabedex.app.features.cliente.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaTipo;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A product name that client products may carry, shared by every estrutura of one estrutura tipo.
 */
@Entity
@DynamicUpdate
@Table(name = "cliente_produto_cadastro")
public class ClienteProdutoCadastro implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String nome;

	@ManyToOne
	private EstruturaTipo estruturaTipo;

	/**
	 * Equal by id, so an item loaded elsewhere matches the same item of a combo box.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof ClienteProdutoCadastro other && id != null && id.equals(other.id);
	}

	@Override
	public int hashCode() {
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

	public EstruturaTipo getEstruturaTipo() {
		return estruturaTipo;
	}

	public void setEstruturaTipo(EstruturaTipo estruturaTipo) {
		this.estruturaTipo = estruturaTipo;
	}
}
