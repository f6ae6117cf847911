package br.com.quabedex.integreation.soap;

import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.StringWriter;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class SoapExecutor {

	private URL urlWs;
	private SOAPMessage retornoRequisicao;

	public SoapExecutor(final URL urlWs) {
		this.urlWs = urlWs;
	}

	public SoapExecutor execute(final SOAPMessage soapMessage) throws SOAPException {
		// Opens a new connection per call and closes it once the reply is stored.
		final SOAPConnection con = SOAPConnectionFactory.newInstance().createConnection();
		try {
			retornoRequisicao = con.call(soapMessage, urlWs);
		} finally {
			con.close();
		}
		return this;
	}

	/**
	 * Método que retorna a resposta da requisição em formato de string
	 *
	 * @return String
	 */
	public String getStringRetornoRequisicao() throws Exception {
		final StringWriter sw = new StringWriter();
		// Requires execute to have run. Only the Body's first child element is serialized; the
		// whitespace of an indented reply before it is skipped.
		final Source source = new DOMSource(retornoRequisicao.getSOAPPart().getEnvelope().getBody().getElementsByTagName("*").item(0));
		TransformerFactory.newInstance().newTransformer().transform(source, new StreamResult(sw));
		return sw.toString();
	}


	public SOAPMessage getRetornoRequisicao() {
		return retornoRequisicao;
	}

	public SoapExecutor setUrlWs(final URL urlWs) {
		this.urlWs = urlWs;
		return this;
	}

}
