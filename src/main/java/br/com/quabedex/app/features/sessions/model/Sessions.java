/*
 * JPA entity for one login session of an EstruturaUsuario. Its fields match what
 * SessionsClientInfo reads from a request: IP, browser, OS and user agent. The ativa flag and
 * lastHeartbeat hold the liveness state, and nothing in this class changes them, so the code that
 * refreshes or ends a session has to set them. Because estruturaUsuario is @NotNull, Bean
 * Validation rejects saving a session without a user.
 */
package br.com.quabedex.app.features.sessions.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A login session: the browser data, whether it is still active and its last heartbeat.
 */
@Entity
@DynamicUpdate
public class Sessions implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Session identifier as text; it is neither the primary key nor declared unique, so the same
	 * value can appear in several rows.
	 */
	private String sessionId;

	private LocalDateTime dataHoraCriacao;

	private LocalDateTime lastHeartbeat;

	private String ipAddress;

	private String browser;

	/**
	 * TEXT because user-agent strings can be longer than a default VARCHAR column.
	 */
	@Column(columnDefinition = "TEXT")
	private String userAgent;

	private String os;

	private boolean ativa;

	private String hostname;

	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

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

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public EstruturaUsuario getEstruturaUsuario() {
		return estruturaUsuario;
	}

	public void setEstruturaUsuario(EstruturaUsuario estruturaUsuario) {
		this.estruturaUsuario = estruturaUsuario;
	}

}
