/*
 * JPA entity for table pedido_etapa that holds a stage's name, flags, SLA, origin and pedido type,
 * plus two getters that build its display label. getNomeAndOrigemAndTipo builds on
 * getNomeAndOrigem, so both labels format the origin the same way. Identity comes from the
 * database-generated id, since equals and hashCode both use only id.
 */
package br.com.quabedex.app.features.pedido.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Objects;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A stage (etapa) an activity of one estrutura passes through, for one pedido type and origin,
 * with its SLA in hours and the flags that govern editing and synchronisation.
 */
@Entity
@DynamicUpdate
@Table(name = "pedido_etapa")
public class PedidoEtapa implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY leaves id null until the database inserts the row, so a new stage has no id before
	 * it is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * No fetch type is set, so JPA loads the estrutura eagerly together with the stage.
	 */
	@ManyToOne
	private Estrutura estrutura;

	@NotNull
	private String nome;

	private String descricao;

	/**
	 * These primitive flags start false on a new instance and can never be null. The Boolean
	 * fields below can be null, so they hold three states.
	 */
	private boolean ativo;

	private boolean editavel;

	private boolean sincronizavel;

	private Integer slaHoras;

	/**
	 * Read only by the panel's native SQL (pedido_etapa.sla_dias).
	 */
	private Integer slaDias;

	private Boolean obrigaTagRetornoFuturo;

	private Boolean atualizaDataReferencia;

	@ManyToOne
	private PedidoOrigem pedidoOrigem;

	/**
	 * The enum is stored as the constant's name, so renaming a PedidoTipoEnum constant stops
	 * existing rows from mapping back to it.
	 */
	@Enumerated(EnumType.STRING)
	private PedidoTipoEnum pedidoTipo;

	private LocalDateTime dataHoraAtualizacao;

	/**
	 * Name followed by the origin's name in parentheses, as the panel SQL builds it.
	 */
	public String getNomeAndOrigem() {
		// A null origin gives empty parentheses: nome "Instalação" yields "Instalação ()". A null
		// nome is concatenated as the text null, and an origin with a null name gives "Instalação
		// (null)".
		return nome + " (" + (pedidoOrigem == null ? "" : pedidoOrigem.getNome()) + ")";
	}

	/**
	 * Name and origin as in getNomeAndOrigem, followed by the pedido type.
	 */
	public String getNomeAndOrigemAndTipo() {
		// For example, this gives "Instalação (X) - " followed by the enum name. A null tipo
		// leaves the text ending in " - ".
		return getNomeAndOrigem() + " - " + (pedidoTipo == null ? "" : pedidoTipo.name());
	}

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

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public boolean isEditavel() {
		return editavel;
	}

	public void setEditavel(boolean editavel) {
		this.editavel = editavel;
	}

	public boolean isSincronizavel() {
		return sincronizavel;
	}

	public void setSincronizavel(boolean sincronizavel) {
		this.sincronizavel = sincronizavel;
	}

	public Integer getSlaHoras() {
		return slaHoras;
	}

	public void setSlaHoras(Integer slaHoras) {
		this.slaHoras = slaHoras;
	}

	public Boolean getObrigaTagRetornoFuturo() {
		return obrigaTagRetornoFuturo;
	}

	public void setObrigaTagRetornoFuturo(Boolean obrigaTagRetornoFuturo) {
		this.obrigaTagRetornoFuturo = obrigaTagRetornoFuturo;
	}

	public Boolean getAtualizaDataReferencia() {
		return atualizaDataReferencia;
	}

	public void setAtualizaDataReferencia(Boolean atualizaDataReferencia) {
		this.atualizaDataReferencia = atualizaDataReferencia;
	}

	public PedidoOrigem getPedidoOrigem() {
		return pedidoOrigem;
	}

	public void setPedidoOrigem(PedidoOrigem pedidoOrigem) {
		this.pedidoOrigem = pedidoOrigem;
	}

	public PedidoTipoEnum getPedidoTipo() {
		return pedidoTipo;
	}

	public void setPedidoTipo(PedidoTipoEnum pedidoTipo) {
		this.pedidoTipo = pedidoTipo;
	}

	public LocalDateTime getDataHoraAtualizacao() {
		return dataHoraAtualizacao;
	}

	public void setDataHoraAtualizacao(LocalDateTime dataHoraAtualizacao) {
		this.dataHoraAtualizacao = dataHoraAtualizacao;
	}

	@Override
	public int hashCode() {
		// Every stage without an id hashes to 0, because Objects.hashCode returns 0 for null.
		return Objects.hashCode(id);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PedidoEtapa other)) {
			return false;
		}
		// Two unsaved stages are equal only if they are the same object. Saved stages match on id
		// alone, so two separately loaded copies with id 7 are equal.
		return id != null && id.equals(other.getId());
	}
}
