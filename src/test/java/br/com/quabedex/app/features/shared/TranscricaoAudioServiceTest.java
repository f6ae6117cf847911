/*
 * Stores an audio object, then checks that TranscricaoAudioService.get transcribes it on the first
 * call and on the second call returns the row saved in transcricao_audio. Removing the storage
 * object between the two calls proves the second result comes from the database. deleteByHash then
 * removes that row, found by the storage key.
 */
package br.com.quabedex.app.features.shared;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.shared.model.TranscricaoAudio;
import br.com.quabedex.app.features.shared.service.TranscricaoAudioService;
import br.com.quabedex.app.features.storage.StorageUtil;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A WhatsApp audio stored in the default bucket is transcribed (speech stand-in) once, then served
 * from the database; deleting by key removes the stored text.
 */
class TranscricaoAudioServiceTest extends KaribuTest {

	@Autowired
	private TranscricaoAudioService transcricaoAudioService;

	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void audioIsTranscribedOnceThenServedFromTheDatabase() throws Exception {
		// nanoTime keeps the key unique, so no earlier transcription for it already exists.
		String key = "teste-common/" + System.nanoTime() + ".ogg";
		byte[] audio = ("OggS audio de teste " + key).getBytes(StandardCharsets.UTF_8);
		StorageUtil.uploadObjectByteArray(key, "audio/ogg", audio);
		try {
			TranscricaoAudio primeira = transcricaoAudioService.get(key);
			// The text produced for this audio contains its byte count, for example "41 bytes" for
			// a 41-byte payload. That proves the stored bytes were actually read.
			assertTrue(primeira.getTranscricao().contains(audio.length + " bytes"), primeira.getTranscricao());

			// With the object gone, a second transcription could not read it, so a matching id and
			// text can only come from the saved row.
			StorageUtil.deleteObject(key);
			TranscricaoAudio segunda = transcricaoAudioService.get(key);
			assertEquals(primeira.getId(), segunda.getId());
			assertEquals(primeira.getTranscricao(), segunda.getTranscricao());
			// The hash column holds the storage key, and only one row exists after two calls.
			assertEquals(1, jdbc.queryForObject("select count(*) from transcricao_audio where hash = ?", Integer.class, key));

			transcricaoAudioService.deleteByHash(key);
			assertEquals(0, jdbc.queryForObject("select count(*) from transcricao_audio where hash = ?", Integer.class, key));
		} finally {
			// The object is normally already deleted at this point, so the check keeps cleanup
			// from acting on a missing key.
			if (StorageUtil.haveObject(key)) {
				StorageUtil.deleteObject(key);
			}
		}
	}
}
