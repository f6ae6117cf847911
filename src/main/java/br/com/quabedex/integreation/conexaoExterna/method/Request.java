/*
 * Base for the HTTP request types: holds the target url, proxy and timeout given at construction,
 * plus the client, headers, parameters and context that callers wire in through the fluent setters
 * before execute. A subclass's execute fills response and entity, and the reading methods turn
 * them into text, a jsoup-backed Document or a JSON object. getReturnedHtml closes the entity
 * stream it reads, and toString and toJsoupDocumentExtended go through it.
 */
package br.com.quabedex.integreation.conexaoExterna.method;

import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.jsoup.Document;
import br.com.quabedex.integreation.conexaoExterna.ClientHttp;
import br.com.quabedex.integreation.conexaoExterna.ContextHttp;
import br.com.quabedex.integreation.conexaoExterna.Headers;
import br.com.quabedex.integreation.conexaoExterna.RequestParameters;
import br.com.quabedex.integreation.conexaoExterna.exception.ExternalConnectionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public abstract class Request {

	/**
	 * Url de acesso ao método
	 */
	protected final String url;

	/**
	 * Host do proxy
	 */
	protected final HttpHost serverProxy;

	/**
	 * Tempo máximo de espera da conexão
	 */
	protected final Integer timeOut;

	/**
	 * Client
	 */
	protected ClientHttp httpClient;

	/**
	 * Classe que auxilia nos headers da requisição
	 */
	protected Headers header;

	/**
	 * Classe que auxilia nos parâmetros do método
	 */
	protected RequestParameters parameters;

	/**
	 * Contexto da solicitação
	 */
	protected ContextHttp httpContext;

	/**
	 * Corpo da resposta
	 */
	protected HttpEntity entity;

	/**
	 * Response
	 */
	protected HttpResponse response;

	/**
	 * Libera a conexão aberta
	 */
	public abstract void releaseConnection();

	/**
	 * Executa o acesso à url
	 *
	 * @throws ExternalConnectionException
	 */
	public abstract Request execute() throws ExternalConnectionException;

	public Request(final String url, final HttpHost serverProxy, final Integer timeOut) {
		this.url = url;
		this.serverProxy = serverProxy;
		// A zero timeout becomes 300000 ms, five minutes; a null timeOut throws
		// NullPointerException when unboxed for the comparison.
		this.timeOut = timeOut == 0 ? 300000 : timeOut;
	}

	public Request setClient(final ClientHttp httpClient) {
		this.httpClient = httpClient;
		return this;
	}

	public Header[] getResponseHeaders() {
		// Needs a completed execute; response is null before it.
		return response.getAllHeaders();
	}

	public Request setHeaders(final Headers header) {
		this.header = header;
		return this;
	}

	public Request setParameters(final RequestParameters parameters) {
		this.parameters = parameters;
		return this;
	}

	public Request setContext(final ContextHttp httpContext) {
		this.httpContext = httpContext;
		return this;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	public HttpEntity getEntity(final boolean check) throws IOException, ExternalConnectionException {
		// With check set, a missing entity or content stream raises ExternalConnectionException;
		// without it, null may be returned.
		if (check && (entity == null || entity.getContent() == null)) {
			throw new ExternalConnectionException("Não foi possível recuparar o conteúdo do download da fatura.");
		}
		return entity;
	}

	public String getReturnedHtml() throws IOException {
		return getReturnedHtml("UTF-8");
	}

	public String getReturnedHtml(final String charSet) throws IOException {
		// Each line is appended with a newline, so line endings become LF and a final newline is
		// added: a body "a\r\nb" gives "a\nb\n". A null entity gives an empty string.
		final StringBuilder retorno = new StringBuilder();
		InputStream is = null;
		try {
			if (entity != null) {
				is = entity.getContent();
				final InputStreamReader isr = new InputStreamReader(is, charSet);
				final BufferedReader rd = new BufferedReader(isr);
				String line;
				while ((line = rd.readLine()) != null) {
					retorno.append(line).append("\n");
				}
			}
		} catch (final Exception e) {
			throw e;
		} finally {
			// The stream is closed whether reading succeeded or failed.
			if (is != null) {
				is.close();
			}
		}
		return retorno.toString();
	}

	public HttpResponse getHttpResponse() {
		return response;
	}

	public int getHttpStatus() {
		return response.getStatusLine().getStatusCode();
	}

	@Override
	public String toString() {
		// A read failure gives an empty string instead of propagating.
		try {
			return getReturnedHtml();
		} catch (final IOException ioException) {
			return "";
		}
	}

	public Document toJsoupDocumentExtended() throws IOException, ExternalConnectionException {
		return toJsoupDocumentExtended("UTF-8");
	}

	public Document toJsoupDocumentExtended(final String charSet) throws IOException, ExternalConnectionException {
		//lendo o arquivo html de retorno da requisição
		final String returnedHtml = getReturnedHtml(charSet);

		// A body blank by StringUtil.isBlank raises ExternalConnectionException instead of
		// producing an empty document.
		if (!StringUtil.isBlank(returnedHtml)) {

			//construindo o documento pré-lido
			return new Document(Jsoup.parse(returnedHtml));
		}
		throw new ExternalConnectionException("O HTML retornado não pode estar em branco.");
	}

	public JSONObject toJsonObject() throws IOException {
		// Reads from response rather than the stored entity, and uses the charset the response
		// declares rather than the UTF-8 default of getReturnedHtml.
		return new JSONObject(EntityUtils.toString(response.getEntity()));
	}

	public String toJsonString() throws IOException {
		return EntityUtils.toString(response.getEntity());
	}

}
