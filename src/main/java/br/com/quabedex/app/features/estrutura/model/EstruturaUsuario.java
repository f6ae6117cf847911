package br.com.quabedex.app.features.estrutura.model;

import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.usuario.model.Usuario;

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
 * Membership of a Usuario in an Estrutura (table estrutura_usuario): its team, whether it is active and its roles (rules, comma-separated).
 */
@Entity
@DynamicUpdate
public class EstruturaUsuario implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * No cascade: the security context nulls senha on the principal copy.
	 */
	@NotNull
	@ManyToOne
	private Usuario usuario;

	@NotNull
	@ManyToOne
	private Estrutura estrutura;

	@ManyToOne
	private Equipe equipe;

	@NotNull
	private Boolean ativo;

	@Column(columnDefinition = "TEXT")
	private String rules;

	/**
	 * True when rules holds the role as one of its comma-separated entries.
	 */
	public boolean haveRole(String role) {
		if (rules == null || role == null) {
			return false;
		}
		for (String r : rules.split(",")) {
			if (r.trim().equals(role)) {
				return true;
			}
		}
		return false;
	}

	public boolean isAtivo() {
		return ativo != null && ativo;
	}

	/**
	 * Label "nome (login) - equipe", without the team part when there is none.
	 */
	public String getNomeUsuarioAndLoginUsuarioAndNomeEquipe() {
		String s = usuario.getNome() + " (" + usuario.getLogin() + ")";
		return equipe == null ? s : s + " - " + equipe.getNome();
	}

	/**
	 * Two instances are equal when they carry the same non-null id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof EstruturaUsuario)) {
			return false;
		}
		return id != null && id.equals(((EstruturaUsuario) o).getId());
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

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public Equipe getEquipe() {
		return equipe;
	}

	public void setEquipe(Equipe equipe) {
		this.equipe = equipe;
	}

	public Boolean getAtivo() {
		return ativo;
	}

	public void setAtivo(Boolean ativo) {
		this.ativo = ativo;
	}

	public String getRules() {
		return rules;
	}

	public void setRules(String rules) {
		this.rules = rules;
	}

}
