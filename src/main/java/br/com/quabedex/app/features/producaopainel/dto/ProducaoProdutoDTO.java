/*
 * JPA entity that maps a row with a String key to a produto id and a linha id, with plain
 * accessors.
 */
package br.com.quabedex.app.features.producaopainel.dto;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.io.Serializable;

@Entity
public class ProducaoProdutoDTO implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The String id is the only primary key, so rows sharing produtoId and linhaId still need
	 * distinct ids.
	 */
	@Id
	private String id;
	
	private Long produtoId;
	private Long linhaId;
	
	public Long getLinhaId() {
		return linhaId;
	}
	public void setLinhaId(Long linhaId) {
		this.linhaId = linhaId;
	}
	public Long getProdutoId() {
		return produtoId;
	}
	public void setProdutoId(Long produtoId) {
		this.produtoId = produtoId;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
