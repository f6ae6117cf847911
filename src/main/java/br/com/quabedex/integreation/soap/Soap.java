/*
 * Fluent front for one SOAP call: the builder gathers the body, envelope namespace declarations,
 * MIME headers, protocol and credentials, and the executor holds the endpoint. execute asks the
 * builder for a fresh message and sends it, so every setting must come before execute, and
 * getStringCorpoRetornoRequisicao works only after it. setAutenticator installs a default
 * Authenticator for the whole JVM.
 */
package br.com.quabedex.integreation.soap;

import jakarta.xml.soap.SOAPException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Soap {

	private final SoapBuilder builder = new SoapBuilder();
	private final SoapExecutor executor;

	public Soap(final String urlWs) throws MalformedURLException {
		// A malformed url fails here with MalformedURLException, before any request.
		executor = new SoapExecutor(new URL(urlWs));
	}

	public SoapExecutor execute() throws SOAPException {
		return executor.execute(builder.getSoapMessage());
	}

	public Soap addHeaders(final String name, final String value) {
		this.builder.addHeader(name, value);
		return this;
	}

	public Soap setAutenticator(final String ususario, final String senha) {
		builder.setAutenticator(ususario, senha);
		return this;
	}

	public Soap setUrlWs(final String urlWs) throws MalformedURLException {
		this.executor.setUrlWs(new URL(urlWs));
		return this;
	}

	/**
	 * Método que retorna a resposta da requisição em formato de string
	 *
	 * @return String
	 */
	public String getStringCorpoRetornoRequisicao() throws Exception {
		return executor.getStringRetornoRequisicao();
	}

	public Soap setCorpoMensagemSoap(final String corpoMensagemSoap) {
		this.builder.setCorpoMensagemSoap(corpoMensagemSoap);
		return this;
	}

	public Soap setSoapProtocol(final String soapProtocol) {
		this.builder.setSoapProtocol(soapProtocol);
		return this;
	}

	/**
	 * Each added entry is written into the Envelope's opening tag, joined by spaces.
	 */
	public Soap addUrlCabecalho(final String url) {
		this.builder.addUrlCabecalho(url);
		return this;
	}

	/**
	 * The list is stored as given, not copied, so later changes by the caller reach the builder.
	 */
	public Soap setUrlsCabecalho(final ArrayList<String> listaUrlsCabecalho) {
		this.builder.setUrlsCabecalho(listaUrlsCabecalho);
		return this;
	}

}
