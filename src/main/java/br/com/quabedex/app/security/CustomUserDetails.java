/*
 * Holds one user's data as Spring Security's UserDetails: getUsername returns the login and
 * getPassword the senha, while email, nome and the EstruturaUsuario are read back by the program
 * after authentication. Everything is set once in the constructor except screenWidth, which starts
 * null and is set later.
 */
package br.com.quabedex.app.security;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The logged-in principal: login and password for Spring Security, plus the EstruturaUsuario the
 * session works in and the browser's screen width.
 */
public class CustomUserDetails implements UserDetails {

	private static final long serialVersionUID = 1L;

	private final String email;

	private final String nome;

	private final String login;

	private String senha;

	private final boolean enabled;

	/**
	 * The list passed to the constructor is stored as given and returned by getAuthorities.
	 */
	private final List<GrantedAuthority> authorities;

	private final EstruturaUsuario eu;

	/**
	 * Null until setScreenWidth is called, so readers must handle a missing width.
	 */
	private Integer screenWidth;

	public CustomUserDetails(String email, String nome, String login, String senha, boolean enabled,
			List<GrantedAuthority> authorities, EstruturaUsuario eu) {
		this.email = email;
		this.nome = nome;
		this.login = login;
		this.senha = senha;
		this.enabled = enabled;
		this.authorities = authorities;
		this.eu = eu;
	}

	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		return authorities;
	}

	@Override
	public String getPassword() {
		return senha;
	}

	@Override
	public String getUsername() {
		return login;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public String getEmail() {
		return email;
	}

	public String getNome() {
		return nome;
	}

	public EstruturaUsuario getEu() {
		return eu;
	}

	public Integer getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(Integer screenWidth) {
		this.screenWidth = screenWidth;
	}

}
