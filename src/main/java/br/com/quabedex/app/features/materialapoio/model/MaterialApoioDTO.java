/*
 * Flat row type for the support-material list: the same data as MaterialApoio, but with the
 * uploader reduced to a login string. No user entity is loaded per row, and the @Id is supplied by
 * the query, not generated. It has no relations and no logic.
 */
package br.com.quabedex.app.features.materialapoio.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * One support-material row of the list query, with the uploader's login.
 * Mapped as a JPA entity so query rows can be bound to it.
 */
@Entity
public class MaterialApoioDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no generator; Hibernate treats rows sharing an id as one instance within a session.
	 */
	@Id
	private Long id;

	/**
	 * Kept as plain text instead of a link, so the list does not fetch an EstruturaUsuario for
	 * each row.
	 */
	private String loginUsuario;

	private LocalDate dataUpload;

	private String perfis;

	private String hashArquivo;

	private String nomeArquivo;

	private String descricao;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLoginUsuario() {
		return loginUsuario;
	}

	public void setLoginUsuario(String loginUsuario) {
		this.loginUsuario = loginUsuario;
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
