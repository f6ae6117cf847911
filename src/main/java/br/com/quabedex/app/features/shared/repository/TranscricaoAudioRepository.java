/*
 * Spring Data derives both methods from their names and matches on the hash column.
 */
package br.com.quabedex.app.features.shared.repository;

import br.com.quabedex.app.features.shared.model.TranscricaoAudio;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stored audio transcriptions, looked up by the audio's storage key.
 */
public interface TranscricaoAudioRepository extends JpaRepository<TranscricaoAudio, Long> {

	/**
	 * Returns null when no row matches.
	 */
	TranscricaoAudio findByHash(String hash);

	@Modifying
	@Transactional
	void deleteByHash(String hash);
}
