/*
 * Persists, in table whatsapp_have_file, a record tying one EstruturaUsuario to a file: its name
 * and hash, a timestamp, a string of numbers, an analysis status and a free-text note. The class
 * holds state only through plain getters and setters and has no logic of its own. @DynamicUpdate
 * makes Hibernate write only the changed columns when an existing row is updated.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.StatusProcessoEnum;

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
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "whatsapp_have_file")
@DynamicUpdate
public class WhatsAppHaveFile implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@OneToOne
	@NotNull
    private EstruturaUsuario estruturaUsuario;
	
	private LocalDateTime dataHora;
	
	/**
	 * All numbers share one string column, and the entity neither splits nor checks them.
	 */
	private String listaNumeros;
	
	private String hashArquivo;
	
	private String nomeArquivo;
	
	/**
	 * Stored by constant name, so renaming a StatusProcessoEnum constant leaves existing rows
	 * unreadable, while reordering constants does not.
	 */
	@Enumerated(EnumType.STRING)
	@NotNull
	private StatusProcessoEnum statusAnalise;
	
	private String observacao;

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

	public String getListaNumeros() {
		return listaNumeros;
	}

	public void setListaNumeros(String listaNumeros) {
		this.listaNumeros = listaNumeros;
	}

	public String getHashArquivo() {
		return hashArquivo;
	}

	public void setHashArquivo(String hashArquivo) {
		this.hashArquivo = hashArquivo;
	}

	public String getNomeArquivo() {
		return nomeArquivo;
	}

	public void setNomeArquivo(String nomeArquivo) {
		this.nomeArquivo = nomeArquivo;
	}

	public StatusProcessoEnum getStatusAnalise() {
		return statusAnalise;
	}

	public void setStatusAnalise(StatusProcessoEnum statusAnalise) {
		this.statusAnalise = statusAnalise;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	
}
