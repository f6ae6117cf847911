/*
 * JPA entity for one column of a production panel, stored in table producao_Colunas with a
 * database-generated id and a one-to-one foreign key to its panel. It owns two sets of link
 * entities, ProducaoPedidoEtapa and ProducaoPedidoItemEtapa. The foreign key for each set lives in
 * the child's producaoColunas field, so each child must point at this column before saving.
 * Cascading and orphan removal tie the children's lifecycle to the column: saving, merging or
 * deleting the column carries through to them, and a child removed from its set is deleted.
 * Equality and hashing use only id and nome.
 */
package br.com.quabedex.app.features.producaopainel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@Entity
@Table(name = "producao_Colunas")
public class ProducaoColunas implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Left out of JSON output; this side holds the foreign key to the panel.
	 */
	@JsonIgnore
	@OneToOne
	private ProducaoPainel producaoPainel;

	@NotNull
	private String nome;

	@NotNull
	private String nomeBi;

	@NotNull
	private Integer posicaoColuna;

	@NotNull
	private Boolean considerarData;
	
	@NotNull
	private Boolean executados;

	@NotNull
	@OneToMany(mappedBy = "producaoColunas", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<ProducaoPedidoEtapa> producaoPedidoEtapa = new HashSet<>();

	@NotNull
	@OneToMany(mappedBy = "producaoColunas", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<ProducaoPedidoItemEtapa> producaoPedidoItemEtapa = new HashSet<>();

	/**
	 * Persisted as plain nullable columns; nothing in this class keeps them in step with the sets
	 * above.
	 */
	private String listaPedidoEtapaId;

	private String listaPedidoItemEtapaId;

	/**
	 * Folds id and nome with multiplier 37 from seed 5, so with both null the result is 37 * (37 *
	 * 5) = 6845. Because id is included, an unsaved instance hashes differently once the database
	 * assigns its id. Change id or nome only while the instance is not held in a hash-based set.
	 */
	@Override
	public int hashCode() {
		int hash = 5;
		hash = 37 * hash + Objects.hashCode(this.id);
		hash = 37 * hash + Objects.hashCode(this.nome);
		return hash;
	}

	/**
	 * Two columns are equal only when they are the same class and have equal nome and equal id.
	 * Two null ids count as equal, so two unsaved columns with the same nome match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ProducaoColunas other = (ProducaoColunas) obj;
		if (!Objects.equals(this.nome, other.nome)) {
			return false;
		}
		if (!Objects.equals(this.id, other.id)) {
			return false;
		}
		return true;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ProducaoPainel getProducaoPainel() {
		return producaoPainel;
	}

	public void setProducaoPainel(ProducaoPainel producaoPainel) {
		this.producaoPainel = producaoPainel;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getNomeBi() {
		return nomeBi;
	}

	public void setNomeBi(String nomeBi) {
		this.nomeBi = nomeBi;
	}

	public Integer getPosicaoColuna() {
		return posicaoColuna;
	}

	public void setPosicaoColuna(Integer posicaoColuna) {
		this.posicaoColuna = posicaoColuna;
	}

	public Boolean getConsiderarData() {
		return considerarData;
	}

	public void setConsiderarData(Boolean considerarData) {
		this.considerarData = considerarData;
	}

	public Set<ProducaoPedidoEtapa> getProducaoPedidoEtapa() {
		return producaoPedidoEtapa;
	}

	public void setProducaoPedidoEtapa(Set<ProducaoPedidoEtapa> producaoPedidoEtapa) {
		this.producaoPedidoEtapa = producaoPedidoEtapa;
	}

	public Set<ProducaoPedidoItemEtapa> getProducaoPedidoItemEtapa() {
		return producaoPedidoItemEtapa;
	}

	public void setProducaoPedidoItemEtapa(Set<ProducaoPedidoItemEtapa> producaoPedidoItemEtapa) {
		this.producaoPedidoItemEtapa = producaoPedidoItemEtapa;
	}

	public String getListaPedidoEtapaId() {
		return listaPedidoEtapaId;
	}

	public void setListaPedidoEtapaId(String listaPedidoEtapaId) {
		this.listaPedidoEtapaId = listaPedidoEtapaId;
	}

	public String getListaPedidoItemEtapaId() {
		return listaPedidoItemEtapaId;
	}

	public void setListaPedidoItemEtapaId(String listaPedidoItemEtapaId) {
		this.listaPedidoItemEtapaId = listaPedidoItemEtapaId;
	}

	public Boolean getExecutados() {
		return executados;
	}

	public void setExecutados(Boolean executados) {
		this.executados = executados;
	}

}
