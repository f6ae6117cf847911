// stand-in: PORT=8090 ENV=STORAGE_HOST=http://localhost:8090
/*
 * Stand-in for Google Cloud Storage, written for this project: the part of the JSON API that the
 * google-cloud-storage client calls for StorageUtil (multipart and resumable upload, object
 * metadata, media download, delete). Objects are kept per bucket in a folder on this machine, so
 * the signed URLs that StorageUtil returns in stand-in mode can be opened by a browser.
 *   java stubs/StorageServer.java [PORT] [FOLDER]     (defaults 8090 and /tmp/neosales-storage)
 * The program reaches it with STORAGE_HOST=http://localhost:8090.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Runs a local HTTP server that answers the Cloud Storage JSON API calls for multipart, resumable
 * and media upload, object metadata, download and delete. Each object is a file under root/bucket
 * with a sibling .content-type file, which resource and contentType read back. Resumable sessions
 * sit in uploads and uploadData from startResumable until the final PUT.
 */
public class StorageServer {

	private static Path root;
	/** Resumable uploads under way: upload id -> {bucket, name, contentType} and the bytes so far. */
	private static final Map<String, String[]> uploads = new ConcurrentHashMap<>();
	private static final Map<String, ByteArrayOutputStream> uploadData = new ConcurrentHashMap<>();
	private static final Pattern OBJECT = Pattern.compile("^(?:/download)?/storage/v1/b/([^/]+)/o/(.+)$");
	private static final Pattern UPLOAD = Pattern.compile("^/upload/storage/v1/b/([^/]+)/o$");
	private static int port;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		root = Path.of(args.length > 1 ? args[1] : "/tmp/neosales-storage");
		Files.createDirectories(root);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StorageServer::handle);
		server.start();
		System.out.println("Storage stand-in on http://localhost:" + port + " keeping objects in " + root);
	}

	/**
	 * No request's Authorization header is ever read, whereas Cloud Storage rejects these calls
	 * without a valid OAuth token.
	 */
	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
			String method = ex.getRequestMethod();
			Matcher up = UPLOAD.matcher(path);
			Matcher obj = OBJECT.matcher(path);
			if (up.matches() && method.equals("POST") && query.contains("uploadType=multipart")) {
				multipart(ex, decode(up.group(1)), query);
			} else if (up.matches() && method.equals("POST") && query.contains("uploadType=resumable")) {
				startResumable(ex, decode(up.group(1)), query);
			} else if (up.matches() && method.equals("PUT") && query.contains("upload_id=")) {
				resumable(ex, param(query, "upload_id"));
			} else if (up.matches() && method.equals("POST") && query.contains("uploadType=media")) {
				String name = param(query, "name");
				store(decode(up.group(1)), name, header(ex, "Content-Type"), body(ex));
				json(ex, 200, resource(decode(up.group(1)), name));
			} else if (obj.matches()) {
				String bucket = decode(obj.group(1));
				String name = decode(obj.group(2));
				Path file = file(bucket, name);
				if (!Files.exists(file)) {
					json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"No such object: " + bucket + "/" + name + "\"}}");
				} else if (method.equals("DELETE")) {
					Files.delete(file);
					Files.deleteIfExists(meta(bucket, name));
					ex.sendResponseHeaders(204, -1);
				} else if (query.contains("alt=media") || path.startsWith("/download/")) {
					byte[] data = Files.readAllBytes(file);
					ex.getResponseHeaders().add("Content-Type", contentType(bucket, name));
					ex.sendResponseHeaders(200, data.length);
					ex.getResponseBody().write(data);
				} else {
					json(ex, 200, resource(bucket, name));
				}
			} else {
				json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not found: " + method + " " + path + "\"}}");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 500, "{\"error\":{\"code\":500,\"message\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}}");
		} finally {
			ex.close();
		}
	}

	/** multipart/related: a JSON part with the object's metadata, then the object's bytes. */
	private static void multipart(HttpExchange ex, String bucket, String query) throws IOException {
		String type = header(ex, "Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
		byte[] body = body(ex);
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int first = indexOf(body, delimiter, 0);
		int second = indexOf(body, delimiter, first + delimiter.length);
		int third = indexOf(body, delimiter, second + delimiter.length);
		String metadata = partBody(body, first + delimiter.length, second);
		String partHeaders = new String(body, second + delimiter.length, Math.min(400, third - second - delimiter.length), StandardCharsets.ISO_8859_1);
		int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), second) + 4;
		int end = third - 2; // the CRLF before the closing delimiter
		// Only name and contentType are taken from the metadata part; other fields, such as custom
		// metadata or cacheControl, are dropped, while Cloud Storage stores them with the object.
		String name = jsonField(metadata, "name");
		if (name == null) {
			name = param(query, "name");
		}
		String contentType = jsonField(metadata, "contentType");
		if (contentType == null) {
			Matcher m = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(partHeaders);
			contentType = m.find() ? m.group(1).trim() : "application/octet-stream";
		}
		store(bucket, name, contentType, Arrays.copyOfRange(body, start, end));
		json(ex, 200, resource(bucket, name));
	}

	private static void startResumable(HttpExchange ex, String bucket, String query) throws IOException {
		String metadata = new String(body(ex), StandardCharsets.UTF_8);
		String name = jsonField(metadata, "name");
		if (name == null) {
			name = param(query, "name");
		}
		String contentType = jsonField(metadata, "contentType");
		if (contentType == null) {
			contentType = header(ex, "X-Upload-Content-Type");
		}
		String id = UUID.randomUUID().toString();
		uploads.put(id, new String[] { bucket, name, contentType == null ? "application/octet-stream" : contentType });
		uploadData.put(id, new ByteArrayOutputStream());
		ex.getResponseHeaders().add("Location", "http://localhost:" + port + "/upload/storage/v1/b/" + enc(bucket)
				+ "/o?uploadType=resumable&upload_id=" + id);
		ex.sendResponseHeaders(200, -1);
	}

	/** A chunk of a resumable upload; "Content-Range: bytes a-b/total" ("/*" while the total is unknown). */
	private static void resumable(HttpExchange ex, String id) throws IOException {
		String[] info = uploads.get(id);
		if (info == null) {
			json(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Unknown upload\"}}");
			return;
		}
		ByteArrayOutputStream data = uploadData.get(id);
		data.write(body(ex));
		String range = header(ex, "Content-Range");
		boolean last = range == null || !range.endsWith("/*");
		if (!last) {
			if (data.size() > 0) {
				ex.getResponseHeaders().add("Range", "bytes=0-" + (data.size() - 1));
			}
			ex.sendResponseHeaders(308, -1);
			return;
		}
		store(info[0], info[1], info[2], data.toByteArray());
		uploads.remove(id);
		uploadData.remove(id);
		json(ex, 200, resource(info[0], info[1]));
	}

	private static void store(String bucket, String name, String contentType, byte[] data) throws IOException {
		// A bucket that does not exist is created on first write, unlike Cloud Storage, which
		// answers 404 for an unknown bucket.
		Files.createDirectories(root.resolve(bucket));
		Files.write(file(bucket, name), data);
		Files.writeString(meta(bucket, name), contentType == null ? "application/octet-stream" : contentType);
	}

	private static String resource(String bucket, String name) throws IOException {
		long size = Files.size(file(bucket, name));
		String updated = Files.getLastModifiedTime(file(bucket, name)).toInstant().toString();
		// Generation and metageneration are always "1", so overwriting an object keeps the same
		// values, unlike Cloud Storage, which gives each write a new generation.
		return "{\"kind\":\"storage#object\",\"id\":\"" + esc(bucket + "/" + name) + "/1\",\"name\":\"" + esc(name)
				+ "\",\"bucket\":\"" + esc(bucket) + "\",\"generation\":\"1\",\"metageneration\":\"1\",\"contentType\":\""
				+ esc(contentType(bucket, name)) + "\",\"size\":\"" + size + "\",\"timeCreated\":\"" + updated
				+ "\",\"updated\":\"" + updated + "\",\"mediaLink\":\"http://localhost:" + port + "/download/storage/v1/b/"
				+ enc(bucket) + "/o/" + enc(name) + "?alt=media\"}";
	}

	private static String contentType(String bucket, String name) throws IOException {
		Path m = meta(bucket, name);
		return Files.exists(m) ? Files.readString(m) : "application/octet-stream";
	}

	private static Path file(String bucket, String name) {
		return root.resolve(bucket).resolve(enc(name));
	}

	private static Path meta(String bucket, String name) {
		return root.resolve(bucket).resolve(enc(name) + ".content-type");
	}

	private static void json(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String partBody(byte[] body, int from, int to) {
		String part = new String(body, from, to - from, StandardCharsets.UTF_8);
		int i = part.indexOf("\r\n\r\n");
		return i < 0 ? part : part.substring(i + 4);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return data.length;
	}

	private static String jsonField(String json, String field) {
		Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	private static String param(String query, String name) {
		for (String p : query.split("&")) {
			if (p.startsWith(name + "=")) {
				return decode(p.substring(name.length() + 1));
			}
		}
		return null;
	}

	/** The request body, unzipped when the client sent it gzipped. */
	private static byte[] body(HttpExchange ex) throws IOException {
		if ("gzip".equalsIgnoreCase(header(ex, "Content-Encoding"))) {
			return new GZIPInputStream(ex.getRequestBody()).readAllBytes();
		}
		return ex.getRequestBody().readAllBytes();
	}

	private static String header(HttpExchange ex, String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String esc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
