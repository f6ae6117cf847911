/*
 * JPA entity that caches one transcription per audio. Because hash is unique, a second insert with
 * the same key fails, so a lookup by hash finds at most one row. transcricao uses TEXT so that
 * long results fit.
 */
package br.com.quabedex.app.features.shared.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.io.Serializable;

import org.hibernate.annotations.DynamicUpdate;

/**
 * The stored speech-to-text transcription of an audio, keyed by the audio's storage key (hash).
 */
@Entity
@DynamicUpdate
public class TranscricaoAudio implements IEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(unique = true)
	private String hash;

	@Column(columnDefinition = "TEXT")
	private String transcricao;

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getTranscricao() {
		return transcricao;
	}

	public void setTranscricao(String transcricao) {
		this.transcricao = transcricao;
	}
}
