/*
 * Maps table whatsapp_sessao: each row records when one EstruturaUsuario entered and left, as a
 * pair of timestamps. @DynamicUpdate means setting only the exit time updates just that column.
 */
package br.com.quabedex.app.features.whatsapp.model;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;

import jakarta.persistence.Entity;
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
@Table(name = "whatsapp_sessao")
@DynamicUpdate
public class WhatsAppSessao implements Serializable{
		
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	
	@OneToOne
	@NotNull
	private EstruturaUsuario estruturaUsuario;
	
	private LocalDateTime dataHoraEntrou;
	
	/**
	 * No constraint here: it may stay null, and nothing checks that it comes after dataHoraEntrou.
	 */
	private LocalDateTime dataHoraSaiu;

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

	public LocalDateTime getDataHoraEntrou() {
		return dataHoraEntrou;
	}

	public void setDataHoraEntrou(LocalDateTime dataHoraEntrou) {
		this.dataHoraEntrou = dataHoraEntrou;
	}

	public LocalDateTime getDataHoraSaiu() {
		return dataHoraSaiu;
	}

	public void setDataHoraSaiu(LocalDateTime dataHoraSaiu) {
		this.dataHoraSaiu = dataHoraSaiu;
	}

	
}
