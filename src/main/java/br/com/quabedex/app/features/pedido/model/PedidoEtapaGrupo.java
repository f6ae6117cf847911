/*
 * Entity for table pedido_etapa_grupo that owns its item rows. Saving, merging or removing a group
 * carries over to its items, and items dropped from the list are deleted. equals and hashCode
 * depend only on the generated id.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A named group of stages of one estrutura, used to pick several stages at once in the panel.
 * hashCode leaves out itens, because each item's hashCode uses its group.
 */
@Entity
@DynamicUpdate
@Table(name = "pedido_etapa_grupo")
public class PedidoEtapaGrupo implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String nome;

	@ManyToOne
	private Estrutura estrutura;

	/**
	 * The item side holds the foreign key (mappedBy), so each item added here needs its
	 * pedidoEtapaGrupo set to this group for the link to be written. EAGER loads all items with
	 * every group.
	 */
	@OneToMany(mappedBy = "pedidoEtapaGrupo", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
	private List<PedidoEtapaGrupoItem> itens = new ArrayList<>();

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

	public List<PedidoEtapaGrupoItem> getItens() {
		return itens;
	}

	/**
	 * With orphanRemoval, Hibernate expects the loaded collection instance to be kept. On a
	 * managed group, change the contents of getItens() rather than handing over a new list.
	 */
	public void setItens(List<PedidoEtapaGrupoItem> itens) {
		this.itens = itens;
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
		if (!(obj instanceof PedidoEtapaGrupo other)) {
			return false;
		}
		// A null id never equals another instance, so an unsaved group matches only itself.
		return id != null && id.equals(other.getId());
	}
}
