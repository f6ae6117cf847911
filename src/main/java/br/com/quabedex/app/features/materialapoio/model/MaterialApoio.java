/*
 * JPA entity for one uploaded support file. It keeps the uploader, the upload date, the profiles
 * allowed to see it, a hash string, the file name and a description. Only strings reference the
 * file, with no bytes stored in the row. Visibility is not decided here, since the class only
 * holds the comma-separated list that other code reads.
 */
package br.com.quabedex.app.features.materialapoio.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.time.LocalDate;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A support-material file uploaded by a user. perfis lists, comma-separated, the profiles that may see
 * it; empty means everyone.
 */
@Entity
@DynamicUpdate
@Table(name = "material_apoio")
public class MaterialApoio implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The uploader, a many-to-one reference that is eager by default, so loading materials loads
	 * their users.
	 */
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * A date without time, so uploads on the same day cannot be ordered by this field alone.
	 */
	private LocalDate dataUpload;

	/**
	 * Since entries are split on commas, a profile name that itself contains a comma cannot be
	 * listed correctly.
	 */
	private String perfis;

	private String hashArquivo;

	private String nomeArquivo;

	/**
	 * TEXT, so long descriptions are kept whole.
	 */
	@Column(columnDefinition = "TEXT")
	private String descricao;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

	public LocalDate getDataUpload() {
		return dataUpload;
	}

	public void setDataUpload(LocalDate dataUpload) {
		this.dataUpload = dataUpload;
	}

	public String getPerfis() {
		return perfis;
	}

	public void setPerfis(String perfis) {
		this.perfis = perfis;
	}

	public String getHashArquivo() {
		return hashArquivo;
	}

	public void setHashArquivo(String hashArquivo) {
		this.hashArquivo = hashArquivo;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

}
