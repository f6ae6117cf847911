/*
 * Collects what a request sends: per-request name/value pairs, default pairs that survive resets,
 * a JSON object, a raw text body and a file. For GET, getParametersGet turns the pairs into a
 * query string; for requests with a body, getParametersPost picks one entity by a fixed priority.
 * When resetParameters is true, which the constructor sets, the per-request pairs are cleared
 * after use, so the next request starts with only the defaults.
 */
package br.com.quabedex.integreation.conexaoExterna;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RequestParameters {

	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	private List<NameValuePair> paramsDefault = new ArrayList<NameValuePair>();
	private File multiPartParam;
	private JSONObject jsonParams;
	private String body;
	private boolean resetParameters;

	public RequestParameters() {
		body = "";
		resetParameters = true;
		jsonParams = new JSONObject();
	}

	public RequestParameters add(String key, String value) {
		params.add(new BasicNameValuePair(key, value));
		return this;
	}
	
	/**
	 * Reads one pair per line and splits each line at ": ". For example, "a: 1\nb" gives (a, "1")
	 * and (b, ""). A line such as "c: x: y" splits into three pieces, so its value becomes empty.
	 */
	public RequestParameters addUrlQueryParams(String urlQueryParams) {
		String[] pars = urlQueryParams.split("\n");
		for (String linha : pars) {
			String[] colunas = linha.split(": ");
			params.add(new BasicNameValuePair(colunas[0],colunas.length == 2 ? colunas[1] : ""));
		}
		return this;
	}

	public RequestParameters addDefault(String key, String value) {
		paramsDefault.add(new BasicNameValuePair(key, value));
		return this;
	}

	/**
	 * Loops over a copy so that entries can be removed from params while iterating. Every pair
	 * with that name is removed; defaults are untouched.
	 */
	public RequestParameters del(String key) {
		List<NameValuePair> interateList = new ArrayList<NameValuePair>(params);
		for (NameValuePair param : interateList) {
			if (param.getName().equals(key)) {
				params.remove(param);
			}
		}
		return this;
	}

	public RequestParameters setJsonParameters(JSONObject jsonParameters) {
		this.jsonParams = jsonParameters;
		return this;
	}

	public RequestParameters setMultiPartParameters(File file) {
		multiPartParam = file;
		return this;
	}

	public RequestParameters setBody(String body) {
		this.body = body;
		return this;
	}

	public RequestParameters setResetParameters(boolean resetParameters) {
		this.resetParameters = resetParameters;
		return this;
	}

	/**
	 * Builds url?name=value&..., with per-request pairs first and then defaults. Values are
	 * URL-encoded and a null per-request value becomes empty. For (q, "a b"), default (k, "1") and
	 * url u, the result is u?q=a+b&k=1; with no pairs the url comes back unchanged.
	 */
	public String getParametersGet(String url) {
		ArrayList<String> tempReturn = new ArrayList<String>();
		for (NameValuePair entry : params) {
			tempReturn.add(entry.getName() + "=" + (entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue())));
		}
		for (NameValuePair entry : paramsDefault) {
			tempReturn.add(entry.getName() + "=" + URLEncoder.encode(entry.getValue()));
		}
		if (resetParameters) {
			resetparams();
		}
		if (!tempReturn.isEmpty()) {
			return url + "?" + String.join("&", tempReturn);
		}

		return url;
	}

	public List<NameValuePair> getParamsDefault() {
		return paramsDefault;
	}

	/**
	 * Only the first non-empty source is used, in the order form pairs, JSON, text body, file; the
	 * rest are ignored, and null means no body. Defaults join only the form entity, so defaults
	 * alone produce no body.
	 */
	public HttpEntity getParametersPost() throws UnsupportedEncodingException {
		
		if (!params.isEmpty()) {
			return getUrlEncodedFormEntityParams();
		}
		
		if (jsonParams.length() > 0) {
			return getStringEntityParamsJson();
		}
		
		if (body != null && body.length() > 0) {
			return getStringEntityBody();
		}
		
		if (multiPartParam != null) {
			return getMultiPartParam();
		}
		
		return null;
	}

	private HttpEntity getMultiPartParam() {
		return MultipartEntityBuilder.create().addBinaryBody("file", multiPartParam).build();
	}

	private HttpEntity getUrlEncodedFormEntityParams() throws UnsupportedEncodingException {
		List<NameValuePair> allParams = new ArrayList<NameValuePair>(params);
		allParams.addAll(paramsDefault);
		UrlEncodedFormEntity postParams = new UrlEncodedFormEntity(allParams);
		if (resetParameters) {
			params = new ArrayList<NameValuePair>();
		}
		return postParams;
	}

	private StringEntity getStringEntityParamsJson() {
		return new StringEntity(jsonParams.toString(), ContentType.APPLICATION_JSON);
	}

	private StringEntity getStringEntityBody() {
		return new StringEntity(body, ContentType.DEFAULT_TEXT);
	}

	public void resetparams() {
		params = new ArrayList<NameValuePair>();
	}
	
	public void resetparamsDefault() {
		paramsDefault = new ArrayList<NameValuePair>();
	}
}
