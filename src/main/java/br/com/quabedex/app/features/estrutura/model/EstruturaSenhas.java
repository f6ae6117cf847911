/*
 * JPA entity of the credentials an estrutura keeps for an external system, with active and
 * senhaCorreta flags. Two label helpers join the name, the login and the linked system's name for
 * display.
 */
package br.com.quabedex.app.features.estrutura.model;

import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.sistemasexternos.model.SistemasExternos;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Credentials of an estrutura for an outside system (operator portal); login may hold several logins separated by commas.
 */
@Entity
@DynamicUpdate
public class EstruturaSenhas implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Each credential belongs to exactly one estrutura, while the link to an external system is
	 * optional.
	 */
	@NotNull
	@ManyToOne
	private Estrutura estrutura;

	private String nome;

	/**
	 * TEXT, so a long list of logins fits.
	 */
	@Column(columnDefinition = "TEXT")
	private String login;

	private String senha;

	/**
	 * Boxed flags: null is different from false, so callers must check for null before unboxing.
	 */
	private Boolean ativo;

	private Boolean senhaCorreta;

	@ManyToOne
	private SistemasExternos sistemasExternos;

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

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public Boolean getSenhaCorreta() {
		return senhaCorreta;
	}

	public void setSenhaCorreta(Boolean senhaCorreta) {
		this.senhaCorreta = senhaCorreta;
	}

	public SistemasExternos getSistemasExternos() {
		return sistemasExternos;
	}

	public void setSistemasExternos(SistemasExternos sistemasExternos) {
		this.sistemasExternos = sistemasExternos;
	}

	/**
	 * Label "nome - sistema" for combo boxes.
	 */
	public String getNomeAndSistema() {
		// With no linked system the label is just the name. For example, nome "Acesso" and system
		// "Sis" give "Acesso - Sis", and a null nome prints as "null".
		return nome + (sistemasExternos == null ? "" : " - " + sistemasExternos.getSistemaExternoName());
	}

	/**
	 * Label "nome (login) - sistema" for combo boxes.
	 */
	public String getNomeLoginSistema() {
		// For example, nome "Acesso", login "a,b" and system "Sis" give "Acesso (a,b) - Sis". The
		// whole login list appears, and a null login prints as "null".
		return nome + " (" + login + ")" + (sistemasExternos == null ? "" : " - " + sistemasExternos.getSistemaExternoName());
	}

}
