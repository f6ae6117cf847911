/*
 * Read-only row type marked @Entity so that a native query can map its result columns onto these
 * fields by name. It has no @GeneratedValue, so the id comes from the query. It flattens a
 * Sessions row together with its user's name and login. The id must be unique within a result,
 * because the persistence context keeps one instance per id, and duplicate ids would return the
 * same object twice.
 */
package br.com.quabedex.app.features.sessions.model;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * Row of the sessions screen: a session with its user's name and login; read by native query only.
 */
@Entity
public class SessionsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private Long id;

	private String sessionId;

	private LocalDateTime dataHoraCriacao;

	private LocalDateTime lastHeartbeat;

	private String ipAddress;

	private String browser;

	private String userAgent;

	private String os;

	/**
	 * Primitive boolean, so the query has to return a non-null value for this column.
	 */
	private boolean ativa;

	/**
	 * This field is not in Sessions; the native query has to supply it under a matching column
	 * alias.
	 */
	private String nomeUsuario;

	/**
	 * Also supplied only by the native query's alias, like nomeUsuario.
	 */
	private String loginUsuario;

	private String hostname;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

	public LocalDateTime getLastHeartbeat() {
		return lastHeartbeat;
	}

	public void setLastHeartbeat(LocalDateTime lastHeartbeat) {
		this.lastHeartbeat = lastHeartbeat;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getBrowser() {
		return browser;
	}

	public void setBrowser(String browser) {
		this.browser = browser;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public boolean isAtiva() {
		return ativa;
	}

	public void setAtiva(boolean ativa) {
		this.ativa = ativa;
	}

	public String getNomeUsuario() {
		return nomeUsuario;
	}

	public void setNomeUsuario(String nomeUsuario) {
		this.nomeUsuario = nomeUsuario;
	}

	public String getLoginUsuario() {
		return loginUsuario;
	}

	public void setLoginUsuario(String loginUsuario) {
		this.loginUsuario = loginUsuario;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

}
