/*
 * Calls outside services without Spring. ExternalConnection is tried against the service at
 * WAHA_URL, whose 401 without an X-Api-Key shows which headers were sent. Soap is tried against
 * the service at SERASA_URL and against a local HttpServer with a fixed indented reply. URLs and
 * keys come from EnvironmentVariables.
 */
package br.com.quabedex.integreation;

import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;
import br.com.quabedex.integreation.soap.Soap;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Outside calls against the stand-ins (no Spring context needed): ExternalConnection's headers on
 * the WhatsApp (WAHA) stand-in, which answers 401 without X-Api-Key (a default header is sent on
 * every request, a per-request one only on the next), and a SOAP 1.1 call to the credit bureau
 * stand-in, whose answer is the first child of the Body.
 */
class ConexaoExternaTest {

	@Test
	void defaultHeadersSurviveTheResetAndRequestHeadersDoNot() throws Exception {
		String key = EnvironmentVariables.getValue("WAHA_API_KEY");
		ExternalConnection com = new ExternalConnection().setBaseUrl(EnvironmentVariables.getValue("WAHA_URL"));
		// A default header goes with every request, so both calls must get 200.
		com.addHeaderDefault("X-Api-Key", key);
		assertEquals(200, com.executeGet("/api/sessions").getHttpStatus());
		assertEquals(200, com.executeGet("/api/sessions").getHttpStatus());

		ExternalConnection avulsa = new ExternalConnection().setBaseUrl(EnvironmentVariables.getValue("WAHA_URL"));
		avulsa.addHeader("X-Api-Key", key);
		assertEquals(200, avulsa.executeGet("/api/sessions").getHttpStatus());
		// A header added with addHeader goes only with the next request: the first call gets 200,
		// and the second, sent without the key, gets 401.
		assertEquals(401, avulsa.executeGet("/api/sessions").getHttpStatus());
	}

	@Test
	void soapAnswerIsTheFirstChildOfTheBody() throws Exception {
		// addUrlCabecalho supplies the namespace declarations for the soapenv and web prefixes the
		// body uses, and the request goes out with Basic authorization. The answer must hold
		// resultado and the queried CNPJ.
		String resposta = new Soap(EnvironmentVariables.getValue("SERASA_URL"))
				.setCorpoMensagemSoap("<web:filtro><codigo-produto>257</codigo-produto><tipo-consumidor>J</tipo-consumidor>"
						+ "<documento-consumidor>11222333000181</documento-consumidor><utiliza-CMC7>false</utiliza-CMC7></web:filtro>")
				.addUrlCabecalho("xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"")
				.addUrlCabecalho("xmlns:web=\"http://webservice.consulta.spcjava.spcbrasil.org/\"")
				.addHeaders("Content-Type", "text/xml; charset=utf-8")
				.addHeaders("Authorization", "Basic " + Base64.getEncoder().encodeToString("teste:teste".getBytes(StandardCharsets.UTF_8)))
				.execute().getStringRetornoRequisicao();
		assertTrue(resposta.contains("resultado") && resposta.contains("11222333000181"), resposta);
	}

	@Test
	void soapAnswerOfAnIndentedReplyIsTheBodysElement() throws Exception {
		// Port 0 takes any free port, which is read back from getAddress when building the URL.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		servidor.createContext("/", ex -> {
			// The newlines and indentation put whitespace text before resultado, so the answer
			// must be the Body's element and not that whitespace.
			byte[] b = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <S:Body>\n"
					+ "    <resultado>ok</resultado>\n  </S:Body>\n</S:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		servidor.start();
		try {
			String resposta = new Soap("http://localhost:" + servidor.getAddress().getPort() + "/").setCorpoMensagemSoap("<consulta/>")
					.addUrlCabecalho("xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"")
					.addHeaders("Content-Type", "text/xml; charset=utf-8").execute().getStringRetornoRequisicao();
			assertTrue(resposta.contains("<resultado>ok</resultado>"), resposta);
		} finally {
			// stop(0) shuts the server down at once, without waiting for open exchanges.
			servidor.stop(0);
		}
	}
}
