/*
 * JPA entity for table hierarquia_log. Each row ties one EstruturaUsuario to a timestamp and a
 * text of changes, and plain getters and setters let callers fill it before saving.
 */
package br.com.quabedex.app.features.usuario.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDateTime;

@Entity
@Table(name = "hierarquia_log")
public class HierarquiaLog {
	/**
	 * The database identity column generates this value on insert, and updatable=false leaves it
	 * out of UPDATE statements, so changing it after persisting does not alter the stored row.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(updatable = false)
	private Long id;

	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	@NotNull
	private LocalDateTime dataHora;

	@NotNull
	private String alteracoes;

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

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}

	public String getAlteracoes() {
		return alteracoes;
	}

	public void setAlteracoes(String alteracoes) {
		this.alteracoes = alteracoes;
	}

}
