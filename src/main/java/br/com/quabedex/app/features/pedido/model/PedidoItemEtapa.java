/*
 * Entity for table pedido_item_etapa holding a name, description, active flag, estrutura and
 * origin. getNomeAndOrigem builds its display label, and equals and hashCode use only the
 * database-generated id.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A stage an activity item (line) goes through, per estrutura and origin.
 */
@Entity
@DynamicUpdate
@Table(name = "pedido_item_etapa")
public class PedidoItemEtapa implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String nome;

	private String descricao;

	/**
	 * This is a Boolean wrapper and can be null when the column is empty, so test it with
	 * Boolean.TRUE.equals rather than unboxing it.
	 */
	private Boolean ativo;

	@ManyToOne
	private Estrutura estrutura;

	@ManyToOne
	private PedidoOrigem pedidoOrigem;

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

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public PedidoOrigem getPedidoOrigem() {
		return pedidoOrigem;
	}

	public void setPedidoOrigem(PedidoOrigem pedidoOrigem) {
		this.pedidoOrigem = pedidoOrigem;
	}

	/**
	 * Name followed by the origin's name in parentheses.
	 */
	public String getNomeAndOrigem() {
		// The format matches PedidoEtapa.getNomeAndOrigem: a null origin gives "Nome ()", and an
		// origin with a null name gives "Nome (null)".
		return nome + " (" + (pedidoOrigem == null ? "" : pedidoOrigem.getNome()) + ")";
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PedidoItemEtapa other)) {
			return false;
		}
		// Unsaved items have a null id, so each equals only itself, and hashCode returns 0 for all
		// of them.
		return id != null && id.equals(other.getId());
	}
}
