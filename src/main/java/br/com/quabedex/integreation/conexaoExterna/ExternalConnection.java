/*
 * Fluent front end for calling external HTTP services. It gathers a base URL, proxy, timeout,
 * headers, parameters and cookies, and each executeX call builds a request object for its verb and
 * hands it the shared client holder, cookie context, headers and parameters. The client holder and
 * the context are created with the object and live as long as it does, so cookies persist across
 * calls on one instance. Headers and parameters are created on first access. Each new execution
 * releases the connection of the previous request object before replacing it.
 */
package br.com.quabedex.integreation.conexaoExterna;

import br.com.quabedex.commons.Base64Util;
import br.com.quabedex.integreation.conexaoExterna.exception.ExternalConnectionException;
import br.com.quabedex.integreation.conexaoExterna.method.Delete;
import br.com.quabedex.integreation.conexaoExterna.method.Get;
import br.com.quabedex.integreation.conexaoExterna.method.Post;
import br.com.quabedex.integreation.conexaoExterna.method.Put;
import br.com.quabedex.integreation.conexaoExterna.method.Request;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;

public class ExternalConnection {

	private final ClientHttp httpClient = new ClientHttp();
	private RequestParameters requestParameters;
	private Headers header;
	private final ContextHttp httpContext = new ContextHttp();
	/**
	 * Holds the most recent request object, kept so its connection can be released when the next
	 * request starts.
	 */
	private Request requestMethod;
	private String BaseUrl;
	private HttpHost serverProxy;
	private Integer timeOut;
	private JSONObject jsonParameters;


	/**
	 * Builds a credentials provider scoped to one fixed host and port with fixed user and password
	 * values; it can be passed to setHttpClientWithCredentials.
	 */
	public CredentialsProvider getDefaultProxyCredentials() {
		CredentialsProvider credentialsPovider = new BasicCredentialsProvider();
		credentialsPovider.setCredentials(new AuthScope("IP_PROXY", 22993),
				new UsernamePasswordCredentials("USUARIO", "SENHA"));
		return credentialsPovider;
	}

	public ClientHttp getClient() {
		return httpClient;
	}

	public Integer getTimeOut() {
		// Returns 300000 when no timeout is set and stores it, so a later setTimeOut(null) brings
		// the default back on the next read.
		timeOut = timeOut == null ? 300000 :  timeOut;
		return timeOut;
	}

	public ExternalConnection setTimeOut(Integer timeOut) {
		this.timeOut = timeOut;
		return this;
	}

	public HttpHost getDefaultProxy() {
		return new HttpHost("203.0.113.13", 22993);
	}

	public ExternalConnection setServerProxy(HttpHost serverProxy) {
		this.serverProxy = serverProxy;
		return this;
	}

	public HttpHost getServerProxy() {
		return serverProxy;
	}

	/**
	 * Creating the cookie context here lets the cookie methods work at once, without a call to
	 * setDefaultHttpContext.
	 */
	public ExternalConnection() {
		httpContext.setDefaultHttpContext();
	}

	public String getBasicHttp(String apiKey) {
		try {
			// Returns an Authorization header value: the Basic prefix followed by the
			// Base64-encoded key. If encoding fails the result is an empty string, not an
			// exception.
			return "Basic " + Base64Util.strToBase64(apiKey);
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public ContextHttp getContext() {
		return httpContext;
	}

	public List<Cookie> getCookies() {
		return httpContext.getCookies();
	}

	public String getCookieValue(String name) {
		Cookie c = getCookie(name);
		if (c != null) {
			return c.getValue();
		}

		return "";
	}

	/**
	 * Returns the first cookie with that exact name, or null. getCookieValue turns that null into
	 * an empty string.
	 */
	public Cookie getCookie(String name) {
		List<Cookie> cookies = httpContext.getCookies();
		for (Cookie cooky : cookies) {
			if (cooky.getName().equals(name)) {
				return cooky;
			}
		}
		return null;
	}

	public ExternalConnection addCookie(String key, String value) {
		getContext().addCookie(key, value);
		return this;
	}

	public ExternalConnection addCookie(Cookie cookie) {
		getContext().addCookie(cookie);
		return this;
	}

	public ExternalConnection removeCookie(String name) {
		getContext().removeCookie(name);
		return this;
	}
	
	public ExternalConnection removeAllCookies() {
		getContext().removeAllCookies();
		return this;
	}

	public ExternalConnection setDefaultHttpClient()
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
		httpClient.setDefaultHttpClient();
		return this;
	}

	public ExternalConnection setHttpClientWithCredentials(CredentialsProvider credentialsProvider)
			throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
		httpClient.setHttpClientWithCredentials(credentialsProvider);
		return this;
	}

	/**
	 * Replaces the context and its cookie store, which drops every cookie gathered so far.
	 */
	public ExternalConnection setDefaultHttpContext() {
		httpContext.setDefaultHttpContext();
		return this;
	}

	public ExternalConnection setHttpClient(CloseableHttpClient client) {
		httpClient.setHttpClient(client);
		return this;
	}

	public ExternalConnection addHeader(String key, String value) {
		getHeaders().add(key, value);
		return this;
	}

	public ExternalConnection addHeaderDefault(String key, String value) {
		getHeaders().addDefault(key, value);
		return this;
	}

	public ExternalConnection removeHeader(String key) {
		getHeaders().remove(key);
		return this;
	}

	public Headers getHeaders() {
		if (header == null) {
			header = new Headers();
		}
		return header;
	}

	public ExternalConnection setResetHeaders(boolean resetHeaders) {
		getHeaders().setResetHeaders(resetHeaders);
		return this;
	}

	public ExternalConnection addParameter(String key, String value) {
		if (key != null) {
			getParameters().add(key, value);
		}
		return this;
	}

	public ExternalConnection addParameter(String urlQueryParams) {
		if (urlQueryParams != null) {
			getParameters().addUrlQueryParams(urlQueryParams);
		}
		return this;
	}

	public ExternalConnection addParameterDefault(String key, String value) {
		if (key != null) {
			getParameters().addDefault(key, value);
		}
		return this;
	}

	public ExternalConnection delParameter(String key) {
		getParameters().del(key);
		return this;
	}

	public ExternalConnection setJsonParameters(JSONObject jsonParameters) {
		this.jsonParameters = jsonParameters;
		getParameters().setJsonParameters(jsonParameters);
		return this;
	}
	
	public JSONObject getJSONObject() {
		return jsonParameters;
	}

	public ExternalConnection setMultipartParameters(File file) {
		getParameters().setMultiPartParameters(file);
		return this;
	}

	public ExternalConnection setBody(String body) {
		getParameters().setBody(body);
		return this;
	}

	public RequestParameters getParameters() {
		if (requestParameters == null) {
			requestParameters = new RequestParameters();
		}
		return requestParameters;
	}

	/**
	 * Clears only the per-request parameters; the default parameters stay.
	 */
	public void resetParametersNow() {
		getParameters().resetparams();
	}
	
	/**
	 * Clears the default parameters, which are otherwise kept across requests.
	 */
	public void resetparamsDefault() {
		requestParameters.resetparamsDefault();
	}

	public ExternalConnection setResetParameters(boolean resetParameters) {
		getParameters().setResetParameters(resetParameters);
		return this;
	}

	public Request executePost() throws ExternalConnectionException {
		// The empty path resolves through getUrl to the base URL itself.
		return executePost("");
	}

	public Request executePost(String url) throws ExternalConnectionException {
		return setRequestMethod(new Post(getUrl(url), getServerProxy(), getTimeOut())).execute();
	}

	public Request executePut() throws ExternalConnectionException {
		return executePut("");
	}

	public Request executePut(String url) throws ExternalConnectionException {
		return setRequestMethod(new Put(getUrl(url), getServerProxy(), getTimeOut())).execute();
	}

	public Request executeGet() throws ExternalConnectionException {
		return executeGet("");
	}

	public Request executeGet(String url) throws ExternalConnectionException {
		return setRequestMethod(new Get(getUrl(url), getServerProxy(), getTimeOut())).execute();
	}

	public Request executeDelete(String url) throws ExternalConnectionException {
		return setRequestMethod(new Delete(getUrl(url), getServerProxy(), getTimeOut())).execute();
	}

	/**
	 * Adds a form content type plus browser-like user agent, encoding, language and accept
	 * headers, all through addHeader.
	 */
	public ExternalConnection addDownloadParameters() {
		addHeader("Content-Type", "application/x-www-form-urlencoded");
		addHeader("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
		addHeader("Accept-Encoding", "gzip, deflate");
		addHeader("Accept-Language", "pt-BR,pt;q=0.8,en-US;q=0.5,en;q=0.3");
		addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		return this;
	}

	private Request execute() throws ExternalConnectionException {
		// Wires the shared client holder, cookie context, headers and parameters into the current
		// request object, runs it and returns that request object to the caller.
		return requestMethod.setClient(httpClient).setContext(httpContext).setHeaders(getHeaders())
				.setParameters(getParameters()).execute();
	}

	private ExternalConnection setRequestMethod(Request method) {
		// The old request's connection is released before its object is replaced.
		if (requestMethod != null) {
			requestMethod.releaseConnection();
		}
		this.requestMethod = method;
		return this;
	}

	public ExternalConnection setBaseUrl(String baseUrl) {
		BaseUrl = baseUrl;
		return this;
	}

	public String getUrl(String url) throws ExternalConnectionException {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			if (getBaseUrl() == null || getBaseUrl().isEmpty()) {
				throw new ExternalConnectionException("Url inválida.");
			}
			url = getBaseUrl() + url;
		}
		return url;
	}

	private String getBaseUrl() {
		return BaseUrl;
	}
}
