/*
 * Holds one import column: either an expected target column, with its name, required flag and the
 * file column linked to it, or a column read from the uploaded file's header, where nome is the
 * header text and posicao its cell index.
 */
package br.com.quabedex.app.components.importacao;

import java.io.Serializable;

public class ImportacaoColunas implements Serializable {
	private static final long serialVersionUID = 1L;

	private String nome;
	/**
	 * Must not be null, because ImportacaoExcel unboxes it to render the grid and in isValido.
	 */
	private Boolean obrigatoria;
	/**
	 * Zero-based cell index in the sheet; on a target column, null means not linked yet.
	 */
	private Integer posicao;
	private String colunaVinculada;

	public ImportacaoColunas(String nome, Boolean obrigatoria) {
		this.nome = nome;
		this.obrigatoria = obrigatoria;
	}

	public ImportacaoColunas(String nome, Boolean obrigatoria, Integer posicao) {
		this.nome = nome;
		this.obrigatoria = obrigatoria;
		this.posicao = posicao;
	}

	public String getColunaVinculada() {
		return colunaVinculada;
	}

	public void setColunaVinculada(String colunaVinculada) {
		this.colunaVinculada = colunaVinculada;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public Boolean getObrigatoria() {
		return obrigatoria;
	}

	public void setObrigatoria(Boolean obrigatoria) {
		this.obrigatoria = obrigatoria;
	}

	public Integer getPosicao() {
		return posicao;
	}

	public void setPosicao(Integer posicao) {
		this.posicao = posicao;
	}

}
