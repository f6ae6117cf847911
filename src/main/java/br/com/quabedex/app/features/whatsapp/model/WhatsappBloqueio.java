/*
 * JPA entity for the whatsapp_bloqueio table, with one row per blocked number, tied to an
 * EstruturaUsuario and stamped with a time. IDENTITY lets the database assign the id on insert,
 * and DynamicUpdate makes Hibernate write only the changed columns on update.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * Phone number (without the 55 prefix) blocked from WhatsApp contact in a structure, with who blocked it and when.
 */
@Entity
@Table(name = "whatsapp_bloqueio")
@DynamicUpdate
public class WhatsappBloqueio implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Many rows may point at the same EstruturaUsuario, and nothing here makes the link required,
	 * so it may be null.
	 */
	@ManyToOne
	private EstruturaUsuario estruturaUsuario;

	/**
	 * Bean Validation rejects a null number; an empty string still passes this check.
	 */
	@NotNull
	private String numero;

	private LocalDateTime dataHora;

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

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public LocalDateTime getDataHora() {
		return dataHora;
	}

	public void setDataHora(LocalDateTime dataHora) {
		this.dataHora = dataHora;
	}
}
