/*
 * JPA entity for a named production panel that belongs to one estrutura and owns two child sets,
 * its columns and its lines. Both sets cascade every operation and remove orphans, so saving or
 * deleting the panel saves or deletes its children, and a child taken out of a set is deleted on
 * flush. The children own the foreign key through their producaoPainel field, so each child added
 * here must also point back to this panel, or it is saved without that link.
 */
package br.com.quabedex.app.features.producaopainel.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.usuario.model.Usuario;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A production panel of an estrutura: its columns (order steps) and lines (products and request
 * types) are saved and deleted along with it.
 */
@Entity
@DynamicUpdate
@Table(name = "producao_painel")
public class ProducaoPainel implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotBlank
	private String nome;

	/**
	 * New panels start as non-default. Any rule that allows only one default panel per estrutura
	 * is not enforced by this class.
	 */
	private Boolean padrao = Boolean.FALSE;

	/**
	 * Checked by Bean Validation, so a panel without an estrutura fails validation before it is
	 * saved.
	 */
	@NotNull
	@ManyToOne
	private Estrutura estrutura;

	/**
	 * Not filled here. The code that creates the panel must set it, together with usuarioCriacao.
	 */
	private LocalDateTime dataHoraCriacao;

	@ManyToOne
	private Usuario usuarioCriacao;

	/**
	 * Lazy, so reading this set outside an open session throws LazyInitializationException. Load
	 * it within a transaction or fetch it explicitly.
	 */
	@OneToMany(mappedBy = "producaoPainel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<ProducaoColunas> producaoColunas = new HashSet<>();

	@OneToMany(mappedBy = "producaoPainel", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	private Set<ProducaoLinhas> producaoLinhas = new HashSet<>();

	@Override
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

	public Boolean getPadrao() {
		return padrao;
	}

	public void setPadrao(Boolean padrao) {
		this.padrao = padrao;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

	public Usuario getUsuarioCriacao() {
		return usuarioCriacao;
	}

	public void setUsuarioCriacao(Usuario usuarioCriacao) {
		this.usuarioCriacao = usuarioCriacao;
	}

	public Set<ProducaoColunas> getProducaoColunas() {
		return producaoColunas;
	}

	/**
	 * With orphanRemoval, Hibernate tracks removals on the collection instance it manages. On a
	 * loaded panel, replacing the set through this setter instead of clearing and filling the
	 * existing set can make Hibernate refuse the flush.
	 */
	public void setProducaoColunas(Set<ProducaoColunas> producaoColunas) {
		this.producaoColunas = producaoColunas;
	}

	public Set<ProducaoLinhas> getProducaoLinhas() {
		return producaoLinhas;
	}

	public void setProducaoLinhas(Set<ProducaoLinhas> producaoLinhas) {
		this.producaoLinhas = producaoLinhas;
	}

}
