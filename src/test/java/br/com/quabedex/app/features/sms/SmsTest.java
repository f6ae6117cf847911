/*
 * Asks UsuarioConfirmacaoService to send a phone verification code by SMS, then reads the messages
 * the SMS provider recorded at SMS_URL/sms.json over HTTP. The test first waits until a message
 * for the phone number appears. Only then does it load the stored code and check that the message
 * carries it.
 */
package br.com.quabedex.app.features.sms;

import static br.com.quabedex.app.features.marketing.AreaTestSupport.http;
import static br.com.quabedex.app.features.marketing.AreaTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.marketing.AreaTestSupport;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnvioEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioConfirmacaoService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * SMS codes (job 29): a verification code asked by SMS reaches the SMS stand-in with the code the
 * program stored.
 */
class SmsTest extends KaribuTest {

	/**
	 * Taken from the SMS_URL environment variable when it is set, otherwise a local port.
	 */
	private static final String SMS = System.getenv().getOrDefault("SMS_URL", "http://localhost:8095");

	@Autowired
	private UsuarioConfirmacaoService confirmacaoService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;

	@Test
	void codigoPorSmsChegaAoProvedor() throws Exception {
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		String celular = AreaTestSupport.celular();
		confirmacaoService.sendByPhone(eu, celular, UsuarioConfirmacaoTipoEnum.TELEFONE, UsuarioConfirmacaoTipoEnvioEnum.SMS, 5);
		// Polls until the provider's record for this number contains "Verifica", since sending may
		// finish after sendByPhone returns.
		waitUntil(() -> enviados(celular).contains("Verifica"), 20);
		// The code is read only after the message arrived, so it is the one that was generated for
		// this send.
		String codigo = confirmacaoService.getByEstruturaUsuario(eu, UsuarioConfirmacaoTipoEnum.TELEFONE).getCodigoGerado();
		// The message carries the code in square brackets; on failure the recorded messages are
		// shown.
		assertTrue(enviados(celular).contains("[" + codigo + "]"), enviados(celular));
	}

	/**
	 * Fetches sms.json and, if it mentions the number, fetches it again and returns that second
	 * body; otherwise it returns "". Checked exceptions are wrapped in IllegalStateException so
	 * the method can be used inside the waitUntil lambda.
	 */
	private static String enviados(String celular) {
		try {
			return http(SMS + "/sms.json", null).contains(celular) ? http(SMS + "/sms.json", null) : "";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
