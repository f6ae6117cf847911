/*
 * Holds the criteria for a user search: a login with no constraint, and a company id that bean
 * validation rejects when it is null or below 1.
 */
package br.com.quabedex.app.features.usuario.repository.filter;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

public class UsuarioFilter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String login;
	
	@NotNull
	@Min(value = 1, message = "idEmpresa deve ser maior que zero")
	private Long idEmpresa;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Long getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Long idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

}
