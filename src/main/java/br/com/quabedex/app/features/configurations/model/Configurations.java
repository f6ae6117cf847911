/*
 * Typed readers parse the text value on every call, so a malformed value fails only when a caller
 * reads it with the wrong reader, not when it is saved.
 */
package br.com.quabedex.app.features.configurations.model;

import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.math.BigDecimal;

import org.hibernate.annotations.DynamicUpdate;
import org.json.JSONObject;

/**
 * One setting of the system, keyed by configuracao, with its value as text.
 */
@Entity
@DynamicUpdate
public class Configurations implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * One row per setting, enforced by the unique column; the enum is stored by constant name, so
	 * renaming a constant detaches its existing row.
	 */
	@NotNull
	@Column(unique = true)
	@Enumerated(EnumType.STRING)
	private ConfigurationEnum configuracao;

	/**
	 * TEXT column so long values, such as the JSON read by getJsonValue, fit.
	 */
	@Column(columnDefinition = "TEXT")
	private String valor;

	/**
	 * True when valor is "true", ignoring case.
	 */
	public boolean isTrue() {
		// Trims before comparing, so " TRUE " counts as true; a null valor gives false instead of
		// throwing.
		return "true".equalsIgnoreCase(valor == null ? null : valor.trim());
	}

	public int getIntValue() {
		// Trims surrounding spaces; a null valor throws NullPointerException and non-numeric text
		// throws NumberFormatException, and the long, double and BigDecimal readers below fail the
		// same way.
		return Integer.parseInt(valor.trim());
	}

	public long getLongValue() {
		return Long.parseLong(valor.trim());
	}

	public double getDoubleValue() {
		return Double.parseDouble(valor.trim());
	}

	public BigDecimal getBigDecimal() {
		return new BigDecimal(valor.trim());
	}

	public JSONObject getJsonValue() {
		// Not trimmed; invalid JSON makes the JSONObject constructor throw JSONException.
		return new JSONObject(valor);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ConfigurationEnum getConfiguracao() {
		return configuracao;
	}

	public void setConfiguracao(ConfigurationEnum configuracao) {
		this.configuracao = configuracao;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

}
