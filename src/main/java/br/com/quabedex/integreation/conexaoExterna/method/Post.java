/*
 * Sends an HTTP POST to the stored url with a body built by the parameters helper. Config and
 * header handling follow the other request types; any I/O, key-store or algorithm failure becomes
 * ExternalConnectionException with no cause or log, and response and entity are kept on the base
 * object for the reading methods.
 */
package br.com.quabedex.integreation.conexaoExterna.method;

import br.com.quabedex.integreation.conexaoExterna.exception.ExternalConnectionException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;

/**
 * Method POST
 */
public class Post extends Request {

	private HttpPost method;

	public Post(final String url, final HttpHost serverProxy, final Integer timeOut) {
		super(url, serverProxy, timeOut);
	}

	@Override
	public Request execute() throws ExternalConnectionException {
		try {
			final RequestConfig requestConfig = RequestConfig.custom()
					.setSocketTimeout(timeOut).setConnectTimeout(timeOut).setProxy(serverProxy).build();
			method = new HttpPost(url);
			method.setConfig(requestConfig);
			// Headers are applied before the body is attached; both helpers must be set before
			// execute or a NullPointerException escapes the catch.
			header.setMethodHeaders(method).resetHeaders();
			// set content
			method.setEntity(parameters.getParametersPost());
			response = httpClient.execute(method, httpContext.getHttpContext());
			entity = response.getEntity();
		} catch (final NoSuchAlgorithmException | KeyStoreException | KeyManagementException | IOException e) {
			// The original exception is dropped; only the generic message reaches the caller.
			throw new ExternalConnectionException("Connection error.");
		}
		return this;
	}

	@Override
	public void releaseConnection() {
		// Guards the case where execute was never called or failed before the request was created.
		if (method != null) {
			method.releaseConnection();
		}
	}

}
