/*
 * JPA entity for one entry in a Serasa's history, and the owner of the serasa foreign key that
 * Serasa.serasaLog maps by. Each entry keeps its own timestamp, JSON answer, restriction flag, the
 * Usuario who asked and the charged amount.
 */
package br.com.quabedex.app.features.serasa.model;

import br.com.quabedex.app.features.shared.model.IEntity;
import br.com.quabedex.app.features.usuario.model.Usuario;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * One credit query made for a Serasa row: its result, who asked and what was charged.
 */
@Entity
@DynamicUpdate
public class SerasaLog implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private Serasa serasa;

	private LocalDateTime dataHora;

	@Column(columnDefinition = "LONGTEXT")
	private String jsonResult;

	/**
	 * Boxed Boolean, unlike Serasa.temRestricao, so it can be null; unboxing it, as in if
	 * (getTemRestricao()), then throws NullPointerException.
	 */
	private Boolean temRestricao;

	@ManyToOne
	private Usuario usuario;

	/**
	 * BigDecimal keeps the charged amount exact. Compare values with compareTo, because equals
	 * also checks scale, so 10.0 and 10.00 are not equal.
	 */
	private BigDecimal valorCobrado;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Serasa getSerasa() {
		return serasa;
	}

	public void setSerasa(Serasa serasa) {
		this.serasa = serasa;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getJsonResult() {
		return jsonResult;
	}

	public void setJsonResult(String jsonResult) {
		this.jsonResult = jsonResult;
	}

	public Boolean getTemRestricao() {
		return temRestricao;
	}

	public void setTemRestricao(Boolean temRestricao) {
		this.temRestricao = temRestricao;
	}

	public Usuario getUsuario() {
		return usuario;
	}

	public void setUsuario(Usuario usuario) {
		this.usuario = usuario;
	}

	public BigDecimal getValorCobrado() {
		return valorCobrado;
	}

	public void setValorCobrado(BigDecimal valorCobrado) {
		this.valorCobrado = valorCobrado;
	}
}
