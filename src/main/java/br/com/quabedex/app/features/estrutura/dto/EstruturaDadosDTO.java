/*
 * Plain data holder, not a JPA entity, for a summary of one estrutura; it is filled and read only
 * through its accessors.
 */
package br.com.quabedex.app.features.estrutura.dto;

/**
 * Summary of an estrutura: its state, type and how many logins, extensions, active users and WhatsApp accounts it has.
 */
public class EstruturaDadosDTO {

	/**
	 * Primitive boolean, so it reads as false when it was never set.
	 */
	private boolean ativo;

	private String nome;

	private String tipo;

	/**
	 * The counters are boxed Integers, so null means no value was set, which is different from
	 * zero.
	 */
	private Integer qtLogins;

	private Integer qtRamais;

	private Integer qtUsuarioAtivos;

	private Integer qtWhats;

	public boolean isAtivo() {
		return ativo;
	}

	public void setAtivo(boolean ativo) {
		this.ativo = ativo;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	public Integer getQtLogins() {
		return qtLogins;
	}

	public void setQtLogins(Integer qtLogins) {
		this.qtLogins = qtLogins;
	}

	public Integer getQtRamais() {
		return qtRamais;
	}

	public void setQtRamais(Integer qtRamais) {
		this.qtRamais = qtRamais;
	}

	public Integer getQtUsuarioAtivos() {
		return qtUsuarioAtivos;
	}

	public void setQtUsuarioAtivos(Integer qtUsuarioAtivos) {
		this.qtUsuarioAtivos = qtUsuarioAtivos;
	}

	public Integer getQtWhats() {
		return qtWhats;
	}

	public void setQtWhats(Integer qtWhats) {
		this.qtWhats = qtWhats;
	}

}
