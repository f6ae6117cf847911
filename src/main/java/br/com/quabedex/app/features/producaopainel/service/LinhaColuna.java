/*
 * Value-style key for one panel cell. equals and hashCode use the same four fields, so two
 * instances built from the same row data find the same HashMap entry.
 */
package br.com.quabedex.app.features.producaopainel.service;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of one production panel cell (line and column names and positions). Equality covers all
 * four fields, so rows of the same cell meet in one HashMap entry.
 */
public class LinhaColuna implements Serializable {

	private static final long serialVersionUID = 1L;

	private String linha;

	private String coluna;

	private Integer posicaoLinha;

	private Integer posicaoColuna;

	public String getLinha() {
		return linha;
	}

	public void setLinha(String linha) {
		this.linha = linha;
	}

	public String getColuna() {
		return coluna;
	}

	public void setColuna(String coluna) {
		this.coluna = coluna;
	}

	public Integer getPosicaoLinha() {
		return posicaoLinha;
	}

	public void setPosicaoLinha(Integer posicaoLinha) {
		this.posicaoLinha = posicaoLinha;
	}

	public Integer getPosicaoColuna() {
		return posicaoColuna;
	}

	public void setPosicaoColuna(Integer posicaoColuna) {
		this.posicaoColuna = posicaoColuna;
	}

	/**
	 * Uses the same fields as equals. Changing any of them after the object is used as a map key
	 * leaves the entry unreachable.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(linha, coluna, posicaoLinha, posicaoColuna);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The exact class must match, so a subclass instance never equals a LinhaColuna. Null
		// fields compare equal to null through Objects.equals.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		LinhaColuna other = (LinhaColuna) obj;
		return Objects.equals(linha, other.linha) && Objects.equals(coluna, other.coluna)
				&& Objects.equals(posicaoLinha, other.posicaoLinha) && Objects.equals(posicaoColuna, other.posicaoColuna);
	}

}
