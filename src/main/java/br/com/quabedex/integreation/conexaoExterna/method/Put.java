/*
 * Sends an HTTP PUT to the stored url, with its body taken from the same parameters method as
 * POST. Config, header handling and response storage follow the other request types. An
 * UnsupportedEncodingException while building the body is only logged and execute returns
 * normally, while I/O, key-store and algorithm failures are logged and then raised as
 * ExternalConnectionException with a generic message.
 */
package br.com.quabedex.integreation.conexaoExterna.method;

import br.com.quabedex.integreation.conexaoExterna.exception.ExternalConnectionException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPut;

/**
 * Method PUT
 */
public class Put extends Request {

	private HttpPut method;

	public Put(final String url, final HttpHost serverProxy, final Integer timeOut) {
		super(url, serverProxy, timeOut);
	}

	@Override
	public Request execute() throws ExternalConnectionException {
		try {
			final RequestConfig requestConfig = RequestConfig.custom()
					.setSocketTimeout(timeOut).setConnectTimeout(timeOut).setProxy(serverProxy).build();
			method = new HttpPut(url);
			method.setConfig(requestConfig);
			header.setMethodHeaders(method).resetHeaders();
			// The body is attached after the headers and before sending; setParameters must have
			// been called.
			method.setEntity(parameters.getParametersPost());
			response = httpClient.execute(method, httpContext.getHttpContext());
			entity = response.getEntity();
		} catch (final UnsupportedEncodingException ex) {
			// Caught ahead of the broader IOException clause because it is a subclass, so it stays
			// a logged, non-fatal case.
			Logger.getLogger(Put.class.getName()).log(Level.SEVERE, null, ex);
		} catch (final NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException ex) {
			Logger.getLogger(Put.class.getName()).log(Level.SEVERE, null, ex);
			throw new ExternalConnectionException("Connection error.");
		}
		// Also reached after a logged encoding failure. Response and entity may then still be null,
		// and getHttpStatus or getResponseHeaders would throw NullPointerException.
		return this;
	}

	@Override
	public void releaseConnection() {
		if (method != null) {
			method.releaseConnection();
		}
	}

}
