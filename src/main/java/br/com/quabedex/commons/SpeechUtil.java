/*
 * Transcribes an audio object stored in a fixed Cloud Storage bucket under the given hash, using
 * Google Cloud Speech-to-Text in Brazilian Portuguese. It tries OGG_OPUS first and MP3 second, and
 * stops at the first encoding that yields any text. When SPEECH_ENDPOINT is set, the client uses
 * HTTP/JSON against that endpoint without credentials; otherwise it uses default settings.
 */
package br.com.quabedex.commons;

import com.google.cloud.speech.v1.RecognitionAudio;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.RecognizeResponse;
import com.google.cloud.speech.v1.SpeechClient;
import com.google.cloud.speech.v1.SpeechSettings;
import com.google.api.gax.core.NoCredentialsProvider;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.SpeechRecognitionResult;

import java.util.ArrayList;
import java.util.List;

public class SpeechUtil {
	
	/**
	 * Transcreve o audio armazenado no bucket sob o hash informado,
	 * tentando as codificacoes OGG_OPUS e MP3.
	 * @param hash
	 * @return
	 * @throws Exception
	 */
	public static String transcription(String hash) throws Exception {
		StringBuilder speech = new StringBuilder();
		String endpoint = EnvironmentVariables.getValue("SPEECH_ENDPOINT");
		// Try-with-resources closes the client on every path, including when no encoding produces
		// text.
		try (SpeechClient speechClient = endpoint == null ? SpeechClient.create() : SpeechClient.create(SpeechSettings.newHttpJsonBuilder().setEndpoint(endpoint).setCredentialsProvider(NoCredentialsProvider.create()).build())) {
			String gcsUri = "gs://bucket-neosales/"+hash;

			List<RecognitionConfig.AudioEncoding> encodings = new ArrayList<>();
			encodings.add(RecognitionConfig.AudioEncoding.OGG_OPUS);
			encodings.add(RecognitionConfig.AudioEncoding.MP3);
			
			for (RecognitionConfig.AudioEncoding audioEncoding : encodings) {
				RecognitionConfig config = RecognitionConfig.newBuilder()
						.setSampleRateHertz(48000)
						.setLanguageCode("pt-BR")
						.setModel("latest_long")
						.setEncoding(audioEncoding)
						.build();

				RecognitionAudio audio = RecognitionAudio.newBuilder().setUri(gcsUri).build();

				RecognizeResponse response = speechClient.recognize(config, audio);

				for (SpeechRecognitionResult result : response.getResultsList()) {
					// Only the first, top-ranked alternative of each result is kept, and each
					// transcript is followed by a space, so the returned text ends with one.
					SpeechRecognitionAlternative alternative = result.getAlternativesList().get(0);
					speech.append(alternative.getTranscript()).append(" ");
				}
				if(!speech.toString().isEmpty()) {
					break;
				}
			}
			if(speech.toString().isEmpty()) {
				throw new Exception("Não consegui transcrever esse audio, desculpe.");
			}
			return speech.toString();
		} catch (Exception e) {
			// Every failure, including the empty-transcript one thrown just above, is rewrapped,
			// so callers find the original exception as the cause.
			throw new Exception(e);
		} 
	}
}
