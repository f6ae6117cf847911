package br.com.quabedex.integreation.conexaoExterna;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * The headers of an ExternalConnection's requests: per-request headers, cleared after each request
 * unless reset is turned off, and default headers that are always sent.
 */
public class Headers {

	private final Map<String, String> headers = new LinkedHashMap<>();
	private final Map<String, String> headersDefault = new LinkedHashMap<>();
	private boolean resetHeaders = true;

	public Headers add(String key, String value) {
		headers.put(key, value);
		return this;
	}

	public Headers addDefault(String key, String value) {
		headersDefault.put(key, value);
		return this;
	}

	public Headers remove(String key) {
		headers.remove(key);
		headersDefault.remove(key);
		return this;
	}

	public Headers setResetHeaders(boolean resetHeaders) {
		this.resetHeaders = resetHeaders;
		return this;
	}

	/**
	 * Puts the default headers, then the per-request ones (which win on the same name), on the
	 * request.
	 */
	public Headers setMethodHeaders(HttpRequestBase method) {
		headersDefault.forEach(method::setHeader);
		headers.forEach(method::setHeader);
		return this;
	}

	/**
	 * Clears the per-request headers when reset is on; defaults stay.
	 */
	public void resetHeaders() {
		if (resetHeaders) {
			headers.clear();
		}
	}
}
