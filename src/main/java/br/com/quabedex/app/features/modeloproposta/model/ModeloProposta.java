/*
 * JPA entity for a proposal template owned by one estrutura, holding its name, active flag, HTML
 * body, image keys and target teams. Field initializers make a freshly built template active with
 * an empty image list. Rows read from the database get whatever the columns hold instead. Both
 * lists are stored as single comma-separated strings, so adding or removing an item means
 * rebuilding the string.
 */
package br.com.quabedex.app.features.modeloproposta.model;

import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A proposal template of an estrutura: HTML content, its images (comma-separated storage keys) and the
 * teams (comma-separated Equipe ids) it is meant for. New templates start active with no images.
 */
@Entity
@DynamicUpdate
@Table(name = "modelo_proposta")
public class ModeloProposta implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Owner of the template; many-to-one and eager by default, so the estrutura loads with each
	 * template.
	 */
	@ManyToOne
	private Estrutura estrutura;

	private String nome;

	/**
	 * Stored as TINYINT so the repository's JPQL can compare it with 1.
	 */
	@JdbcTypeCode(SqlTypes.TINYINT)
	private Boolean ativo = Boolean.TRUE;

	/**
	 * LONGTEXT is a MySQL/MariaDB column type, so this definition ties the schema to those
	 * databases.
	 */
	@Column(columnDefinition = "LONGTEXT")
	private String conteudoHtml;

	@Column(columnDefinition = "TEXT")
	private String hashImages = "";

	/**
	 * Unlike hashImages this starts as null, so check for null before splitting the team ids.
	 */
	private String listaEquipe;

	@Override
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

	public String getConteudoHtml() {
		return conteudoHtml;
	}

	public void setConteudoHtml(String conteudoHtml) {
		this.conteudoHtml = conteudoHtml;
	}

	public String getHashImages() {
		return hashImages;
	}

	public void setHashImages(String hashImages) {
		this.hashImages = hashImages;
	}

	public String getListaEquipe() {
		return listaEquipe;
	}

	public void setListaEquipe(String listaEquipe) {
		this.listaEquipe = listaEquipe;
	}

}
