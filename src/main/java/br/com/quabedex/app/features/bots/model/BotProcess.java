/*
 * JPA entity recording one bot run by its type, its name and its creation time. The two-argument
 * constructor fills every field but id. The no-argument constructor is for JPA and leaves all
 * fields null.
 */
package br.com.quabedex.app.features.bots.model;

import br.com.quabedex.app.features.analisefatura.model.BotTypeEnum;
import br.com.quabedex.app.features.shared.model.IEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;

/**
 * A running bot: the bot loop keeps going while its row (looked up by processName) exists.
 */
@Entity
@DynamicUpdate
public class BotProcess implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * Saved by constant name, so renaming a BotTypeEnum constant strands existing rows.
	 */
	@Enumerated(EnumType.STRING)
	private BotTypeEnum processType;

	/**
	 * processName is how the row is looked up. Nothing here makes it unique, so two rows with the
	 * same name can coexist.
	 */
	private String processName;

	private LocalDateTime dataHoraCriacao;

	public BotProcess() {
	}

	public BotProcess(BotTypeEnum processType, String processName) {
		this.processType = processType;
		this.processName = processName;
		// Uses the JVM's default clock and zone when the object is built, not when it is inserted,
		// so an object built early carries the earlier time.
		this.dataHoraCriacao = LocalDateTime.now();
	}

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public BotTypeEnum getProcessType() {
		return processType;
	}

	public void setProcessType(BotTypeEnum processType) {
		this.processType = processType;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public LocalDateTime getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(LocalDateTime dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}
}
