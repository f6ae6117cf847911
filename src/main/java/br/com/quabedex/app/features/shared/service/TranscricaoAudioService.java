package br.com.quabedex.app.features.shared.service;

import br.com.quabedex.app.features.shared.model.TranscricaoAudio;
import br.com.quabedex.app.features.shared.repository.TranscricaoAudioRepository;
import br.com.quabedex.commons.SpeechUtil;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Audio transcriptions: served from the database, else transcribed by SpeechUtil and stored.
 */
@Service
public class TranscricaoAudioService implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private TranscricaoAudioRepository repository;

	/**
	 * Throws when the audio cannot be transcribed; nothing is stored then.
	 */
	public TranscricaoAudio get(String hash) throws Exception {
		TranscricaoAudio ta = repository.findByHash(hash);
		if (ta != null) {
			return ta;
		}
		ta = new TranscricaoAudio();
		ta.setHash(hash);
		ta.setTranscricao(SpeechUtil.transcription(hash));
		return repository.save(ta);
	}

	public void deleteByHash(String hash) {
		repository.deleteByHash(hash);
	}
}
