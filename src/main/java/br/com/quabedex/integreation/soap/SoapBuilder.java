package br.com.quabedex.integreation.soap;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Cria mensagem SOAP para envio de requisições SOAP
 */
public class SoapBuilder {

	/**
	 * Keyed by name, so adding the same header twice keeps only the last value. Iteration order is
	 * not insertion order.
	 */
	private final HashMap<String, String> headers = new HashMap<>();
	private String soapProtocol;
	private String corpoMensagemSoap;
	private ArrayList<String> listaUrlsCabecalho = new ArrayList<>();

	public SOAPMessage getSoapMessage() throws SOAPException {
		final SOAPMessage soapMessage = criaMensagemSoap();
		setMimeHeaders(soapMessage.getMimeHeaders());
		return soapMessage;
	}

	public SoapBuilder addHeader(final String name, final String value) {
		headers.put(name, value);
		return this;
	}

	private void setMimeHeaders(final MimeHeaders mimeHeaders) {
		for (final Map.Entry<String, String> entry : headers.entrySet()) {
			mimeHeaders.addHeader(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Adiciona usuário e senha caso receba de autenticação por Basic
	 *
	 * @param ususario
	 * @param senha
	 */
	public void setAutenticator(final String ususario, final String senha) {
		final char[] password = senha.toCharArray();
		// The password array is captured and handed to every later authentication request in the
		// JVM.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(ususario, password);
			}
		});
	}

	/**
	 * Retorna o protocolo Soap que será utilizado na requisição
	 *
	 * @return Stirng
	 */
	public String getSoapProtocol() {
		if (soapProtocol == null) {
			return "http://schemas.xmlsoap.org/soap/encoding/";
		} else {
			return soapProtocol;
		}
	}

	/**
	 * Define o protocolo Soap que será utilizado na requisição
	 *
	 * @param soapProtocol
	 * @return
	 */
	public SoapBuilder setSoapProtocol(final String soapProtocol) {
		this.soapProtocol = soapProtocol;
		return this;
	}

	/**
	 * Define o corpo da mensagem Soap
	 *
	 * @param corpoMensagemSoap
	 * @return
	 */
	public SoapBuilder setCorpoMensagemSoap(final String corpoMensagemSoap) {
		this.corpoMensagemSoap = corpoMensagemSoap;
		return this;
	}

	/**
	 * Adiciona url para mensagem de cabeçalho Soap
	 *
	 * @param url
	 * @return
	 */
	public SoapBuilder addUrlCabecalho(final String url) {
		listaUrlsCabecalho.add(url);
		return this;
	}

	/**
	 * Define lista de url para mensagem de cabeçalho Soap
	 *
	 * @param listaUrlsCabecalho
	 * @return
	 */
	public SoapBuilder setUrlsCabecalho(final ArrayList<String> listaUrlsCabecalho) {
		// Keeps the caller's list itself, so later addUrlCabecalho calls append to that list. A
		// null list fails in getUrlsCabecalho.
		this.listaUrlsCabecalho = listaUrlsCabecalho;
		return this;
	}

	/**
	 * Retorna lista de url de cabeçalho Soap em formato de texto
	 * @return
	 */
	public String getUrlsCabecalho() {
		// Entries are joined with spaces inside the Envelope start tag, so each must be a complete
		// attribute. One entry must declare the soapenv prefix, e.g. xmlns:soapenv="...", or
		// parsing fails.
		if (listaUrlsCabecalho.size() > 0) {
			return StringUtils.join(listaUrlsCabecalho, " ");
		}
		return "";
	}

	/**
	 * Retorna corpo de mensagem Soap
	 *
	 * @return
	 */
	private String getCorpoMensagemSoap() {
		return corpoMensagemSoap;
	}

	/**
	 * Cria mensagem Soap
	 */
	private SOAPMessage criaMensagemSoap() throws SOAPException {
		final StringBuilder stringSoapMessage = montaStringMensagemSoap();
		final MessageFactory factory = soapProtocol == null ? MessageFactory.newInstance() : MessageFactory.newInstance(soapProtocol);
		try {
			// The text is encoded as UTF-8. Without a protocol set, the default factory builds
			// SOAP 1.1 messages.
			return factory.createMessage(new MimeHeaders(), new ByteArrayInputStream(stringSoapMessage.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (final IOException ioException) {
			throw new SOAPException("PROCOLO SOAP NÃO PERMITIDO");
		}
	}

	/**
	 * Monta a mensagem Soap
	 * @return
	 */
	private StringBuilder montaStringMensagemSoap() {
		// A null body is appended as the literal text "null".
		return new StringBuilder()
				.append("<soapenv:Envelope ").append(getUrlsCabecalho()).append(">")
				.append("<soapenv:Header/>")
				.append("<soapenv:Body>").append(getCorpoMensagemSoap()).append("</soapenv:Body>")
				.append("</soapenv:Envelope>");
	}

}
