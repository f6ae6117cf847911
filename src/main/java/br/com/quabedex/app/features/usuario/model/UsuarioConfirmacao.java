/*
 * JPA entity for table usuario_confirmacao. Each row holds one confirmation request for an
 * EstruturaUsuario: a generated code, the request time, an optional confirmation time, a type from
 * UsuarioConfirmacaoTipoEnum and a validity in minutes. The class has only getters and setters, so
 * expiry checks and code matching are left to its callers.
 */
package br.com.quabedex.app.features.usuario.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

@Entity
@Table(name = "usuario_confirmacao")
public class UsuarioConfirmacao implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@NotNull
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	private String codigoGerado;

	@NotNull
	private LocalDateTime dataHoraSolicitacao;

	/**
	 * Optional, unlike dataHoraSolicitacao, so a saved row can have a request time and no
	 * confirmation time.
	 */
	private LocalDateTime dataHoraConfirmacao;

	/**
	 * Saved as the constant's name, so renaming a constant stops rows already saved from mapping
	 * back.
	 */
	@Enumerated(EnumType.STRING)
	private UsuarioConfirmacaoTipoEnum tipo;

	/**
	 * A boxed Integer with no constraint, so it may be null, and nothing here compares it with the
	 * request time.
	 */
	private Integer minutosValidade;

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

	public LocalDateTime getDataHoraSolicitacao() {
		return dataHoraSolicitacao;
	}

	public void setDataHoraSolicitacao(LocalDateTime dataHoraSolicitacao) {
		this.dataHoraSolicitacao = dataHoraSolicitacao;
	}

	public UsuarioConfirmacaoTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(UsuarioConfirmacaoTipoEnum tipo) {
		this.tipo = tipo;
	}

	public String getCodigoGerado() {
		return codigoGerado;
	}

	public void setCodigoGerado(String codigoGerado) {
		this.codigoGerado = codigoGerado;
	}

	public LocalDateTime getDataHoraConfirmacao() {
		return dataHoraConfirmacao;
	}

	public void setDataHoraConfirmacao(LocalDateTime dataHoraConfirmacao) {
		this.dataHoraConfirmacao = dataHoraConfirmacao;
	}

	public Integer getMinutosValidade() {
		return minutosValidade;
	}

	public void setMinutosValidade(Integer minutosValidade) {
		this.minutosValidade = minutosValidade;
	}

}
