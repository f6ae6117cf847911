/*
 * JPA entity for one configurable box of a production panel, stored in producao_painel_box with a
 * database-generated id and a one-to-one foreign key to an Estrutura. It holds display settings:
 * required strings grupos and filas, required Boolean flags naoContemGrupos and naoContemFilas,
 * and an optional equipes string. It also holds a required position, a required kind from
 * DashBoardBoxTipoEnum, and an optional colour and show flags. No equals or hashCode override
 * exists, so instances compare by object identity.
 */
package br.com.quabedex.app.features.producaopainel.model;

import br.com.quabedex.app.features.dashboard.DashBoardBoxTipoEnum;
import br.com.quabedex.app.features.estrutura.model.Estrutura;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

@Entity
@Table(name = "producao_painel_box")
public class ProducaoPainelBox implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Hidden from JSON output; this side holds the foreign key to the Estrutura.
	 */
	@JsonIgnore
	@OneToOne
	private Estrutura estrutura;

	@NotNull
	private String nome;

	/**
	 * Required, but nothing here restricts the content or format of the string.
	 */
	@NotNull
	private String grupos;

	@NotNull
	private Boolean naoContemGrupos;

	@NotNull
	private String filas;

	@NotNull
	private Boolean naoContemFilas;

	private String equipes;

	@NotNull
	private Integer posicao;

	/**
	 * Stored as the constant's name, so renaming a DashBoardBoxTipoEnum constant leaves existing
	 * rows with no matching constant. Reordering the constants does not affect stored rows.
	 */
	@Enumerated(EnumType.STRING)
	@NotNull
	private DashBoardBoxTipoEnum tipo;

	/**
	 * This field and the two Boolean flags below are optional. The flags may hold null as well as
	 * true or false, so callers must treat null apart from false.
	 */
	private String backgroundColor;

	private Boolean mostrarValor;

	private Boolean mostrarQuantidade;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Estrutura getEstrutura() {
		return estrutura;
	}

	public void setEstrutura(Estrutura estrutura) {
		this.estrutura = estrutura;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getGrupos() {
		return grupos;
	}

	public void setGrupos(String grupos) {
		this.grupos = grupos;
	}

	public String getFilas() {
		return filas;
	}

	public void setFilas(String filas) {
		this.filas = filas;
	}

	public Integer getPosicao() {
		return posicao;
	}

	public void setPosicao(Integer posicao) {
		this.posicao = posicao;
	}

	public DashBoardBoxTipoEnum getTipo() {
		return tipo;
	}

	public void setTipo(DashBoardBoxTipoEnum tipo) {
		this.tipo = tipo;
	}

	public Boolean getNaoContemGrupos() {
		return naoContemGrupos;
	}

	public void setNaoContemGrupos(Boolean naoContemGrupos) {
		this.naoContemGrupos = naoContemGrupos;
	}

	public Boolean getNaoContemFilas() {
		return naoContemFilas;
	}

	public void setNaoContemFilas(Boolean naoContemFilas) {
		this.naoContemFilas = naoContemFilas;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getEquipes() {
		return equipes;
	}

	public void setEquipes(String equipes) {
		this.equipes = equipes;
	}

	public Boolean getMostrarValor() {
		return mostrarValor;
	}

	public void setMostrarValor(Boolean mostrarValor) {
		this.mostrarValor = mostrarValor;
	}

	public Boolean getMostrarQuantidade() {
		return mostrarQuantidade;
	}

	public void setMostrarQuantidade(Boolean mostrarQuantidade) {
		this.mostrarQuantidade = mostrarQuantidade;
	}

}
