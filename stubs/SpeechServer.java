// stand-in: PORT=8092 ENV=SPEECH_ENDPOINT=http://localhost:8092
/*
 * Stand-in for Google Cloud Speech-to-Text v1 (HTTP/JSON "recognize", as the google-cloud-speech client
 * calls it for commons/SpeechUtil), written for this project. Speech recognition is not rebuilt: the
 * audio named by the request's gs://bucket/key URI is read from the storage stand-in (STORAGE_HOST,
 * default http://localhost:8090) and the transcript describes it ("áudio OGG_OPUS de N bytes"). The
 * answer is empty ({}) when the audio cannot be read or its bytes do not match the requested encoding
 * (OGG_OPUS = "OggS" header, MP3 = ID3 tag or frame sync, LINEAR16 = RIFF), so both of SpeechUtil's tries run.
 *   java stubs/SpeechServer.java [PORT]      (default 8092)
 * The program reaches it with SPEECH_ENDPOINT=http://localhost:8092. GET / lists the requests served.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpeechServer {

	/** Requests served, newest last: time, uri, encoding, transcript (empty when none). */
	private static final List<String[]> served = Collections.synchronizedList(new ArrayList<>());
	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private static String storage;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
		String host = System.getenv("STORAGE_HOST");
		storage = host == null || host.isBlank() ? "http://localhost:8090" : host.replaceAll("/+$", "");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", SpeechServer::handle);
		server.start();
		System.out.println("Speech stand-in on http://localhost:" + port + ", reading audio from " + storage);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("GET") && path.equals("/")) {
				page(ex);
			} else if (ex.getRequestMethod().equals("POST") && path.equals("/v1/speech:recognize")) {
				recognize(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else {
				error(ex, 404, "NOT_FOUND", "No route for " + ex.getRequestMethod() + " " + path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			error(ex, 500, "INTERNAL", String.valueOf(e.getMessage()));
		} finally {
			ex.close();
		}
	}

	private static void recognize(HttpExchange ex, String body) throws IOException, InterruptedException {
		String encoding = field(body, "encoding");
		Matcher number = Pattern.compile("\"encoding\"\\s*:\\s*(\\d+)").matcher(body);
		if (encoding == null && number.find()) { // the REST transport may send enums as numbers ($alt=json;enum-encoding=int)
			String[] names = { "ENCODING_UNSPECIFIED", "LINEAR16", "FLAC", "MULAW", "AMR", "AMR_WB", "OGG_OPUS", "SPEEX_WITH_HEADER_BYTE", "MP3", "WEBM_OPUS" };
			int n = Integer.parseInt(number.group(1));
			encoding = n < names.length ? names[n] : String.valueOf(n);
		}
		String uri = field(body, "uri");
		String content = field(body, "content");
		if (uri == null && content == null) {
			error(ex, 400, "INVALID_ARGUMENT", "RecognitionAudio not set.");
			return;
		}
		if (encoding == null) {
			encoding = "ENCODING_UNSPECIFIED";
		}
		byte[] audio;
		if (content != null) {
			audio = Base64.getDecoder().decode(content);
		} else {
			Matcher m = Pattern.compile("^gs://([^/]+)/(.+)$").matcher(uri);
			if (!m.matches()) {
				error(ex, 400, "INVALID_ARGUMENT", "Invalid recognition 'config': bad URI " + uri);
				return;
			}
			audio = download(m.group(1), m.group(2));
		}
		String transcript = audio == null || !matches(encoding, audio) ? ""
				: "áudio " + encoding + " de " + audio.length + " bytes";
		served.add(new String[] { LocalDateTime.now().toString(), uri == null ? "(content)" : uri, encoding, transcript });
		if (transcript.isEmpty()) {
			send(ex, 200, "application/json; charset=UTF-8", "{}");
		} else {
			send(ex, 200, "application/json; charset=UTF-8", "{\"results\":[{\"alternatives\":[{\"transcript\":\""
					+ esc(transcript) + "\",\"confidence\":1}],\"languageCode\":\"pt-br\"}]}");
		}
	}

	/** The object's bytes from the storage stand-in, or null when it cannot be read. */
	private static byte[] download(String bucket, String key) throws InterruptedException {
		try {
			String url = storage + "/download/storage/v1/b/" + enc(bucket) + "/o/" + enc(key) + "?alt=media";
			HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			return r.statusCode() == 200 && r.body().length > 0 ? r.body() : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Whether the bytes look like the requested encoding (unknown encodings accept any audio). */
	private static boolean matches(String encoding, byte[] a) {
		switch (encoding) {
		case "OGG_OPUS":
			return starts(a, "OggS");
		case "MP3":
			return starts(a, "ID3") || (a.length > 1 && (a[0] & 0xFF) == 0xFF && (a[1] & 0xE0) == 0xE0);
		case "LINEAR16":
			return starts(a, "RIFF");
		default:
			return true;
		}
	}

	private static boolean starts(byte[] a, String magic) {
		return a.length >= magic.length() && new String(a, 0, magic.length(), StandardCharsets.ISO_8859_1).equals(magic);
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>Speech stand-in</title>"
				+ "<h1>Speech stand-in: recognize requests (newest first)</h1><table border=1 cellpadding=4>"
				+ "<tr><th>time<th>audio<th>encoding<th>transcript");
		synchronized (served) {
			for (int i = served.size() - 1; i >= 0; i--) {
				String[] s = served.get(i);
				sb.append("<tr><td>").append(html(s[0])).append("<td>").append(html(s[1])).append("<td>").append(html(s[2]))
						.append("<td>").append(s[3].isEmpty() ? "<i>(empty result)</i>" : html(s[3]));
			}
		}
		send(ex, 200, "text/html; charset=UTF-8", sb.append("</table>").toString());
	}

	private static void error(HttpExchange ex, int code, String status, String message) throws IOException {
		send(ex, code, "application/json; charset=UTF-8",
				"{\"error\":{\"code\":" + code + ",\"message\":\"" + esc(message) + "\",\"status\":\"" + status + "\"}}");
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
