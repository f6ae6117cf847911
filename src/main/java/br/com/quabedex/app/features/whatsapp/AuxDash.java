package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFiltroEnum;

import java.io.Serializable;

/**
 * A dashboard card: label and count of attendances, with the filter (and attendant id) it applies when clicked.
 */
public class AuxDash implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long id;

	private final String nome;

	private Integer quantidade;

	private final WhatsAppFiltroEnum tipo;

	public AuxDash(Long id, String nome, Integer quantidade, WhatsAppFiltroEnum tipo) {
		this.id = id;
		this.nome = nome;
		this.quantidade = quantidade;
		this.tipo = tipo;
	}

	public Long getId() {
		return id;
	}

	public String getNome() {
		return nome;
	}

	public Integer getQuantidade() {
		return quantidade;
	}

	public void setQuantidade(Integer quantidade) {
		this.quantidade = quantidade;
	}

	public WhatsAppFiltroEnum getTipo() {
		return tipo;
	}

}
