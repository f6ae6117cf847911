// Stand-in for the StarkBank SDK's HTTP layer: JSON calls to the billing stand-in server (stubs/StarkBankServer.java) at STARKBANK_URL; written for this project.
package com.starkbank;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

/**
 * JSON over HTTP to the billing server whose base URL is the environment variable {@code STARKBANK_URL}
 * (default {@code http://localhost:8091}). Errors come back as unchecked exceptions.
 */
final class StarkHttp {

	private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private StarkHttp() {
	}

	static String baseUrl() {
		String url = System.getenv("STARKBANK_URL");
		if (url == null || url.isBlank()) {
			url = "http://localhost:8091";
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	static JSONObject get(String path) {
		return send("GET", path, null);
	}

	/**
	 * Requests go out unsigned and with no credentials in this stub, unlike the StarkBank SDK,
	 * which signs each request with the private key of the configured user or project.
	 */
	static JSONObject send(String method, String path, JSONObject body) {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl() + path)).timeout(Duration.ofSeconds(30))
				.header("Accept", "application/json");
		if (body != null) {
			b.header("Content-Type", "application/json").method(method,
					HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
		} else {
			b.method(method, HttpRequest.BodyPublishers.noBody());
		}
		HttpResponse<String> res;
		try {
			res = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("StarkBank: " + method + " " + path + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("StarkBank: interrupted", e);
		}
		JSONObject json = res.body() == null || res.body().isBlank() ? new JSONObject() : new JSONObject(res.body());
		if (res.statusCode() >= 400) {
			throw new IllegalStateException("StarkBank: " + method + " " + path + " -> " + res.statusCode() + " "
					+ json.optString("message", res.body()));
		}
		return json;
	}

	private static java.util.List<String> toStrings(Iterable<?> it) {
		java.util.List<String> l = new java.util.ArrayList<>();
		for (Object o : it) {
			l.add(String.valueOf(o));
		}
		return l;
	}

	static Long toLong(Object v) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		if (v instanceof Number n) {
			return n.longValue();
		}
		return Math.round(Double.parseDouble(v.toString()));
	}

	static Double toDouble(Object v) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		return v instanceof Number n ? n.doubleValue() : Double.valueOf(v.toString());
	}

	static String toStr(Object v) {
		return v == null || v == JSONObject.NULL ? null : v.toString();
	}

	static java.util.List<String> toList(Object v) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		java.util.List<String> l = new java.util.ArrayList<>();
		if (v instanceof org.json.JSONArray a) {
			for (int i = 0; i < a.length(); i++) {
				l.add(a.get(i).toString());
			}
		} else if (v instanceof Iterable<?> it) {
			l.addAll(toStrings(it));
		} else {
			l.add(v.toString());
		}
		return l;
	}
}
