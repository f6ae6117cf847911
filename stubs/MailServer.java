// stand-in: PORT=8096 ENV=MAILERSEND_URL=http://localhost:8096 ENV=MAILERSEND_TOKEN=neosales-mail-token
/*
 * Stand-in for MailerSend's e-mail API (POST /v1/email, as email/MailerSender calls it for SendMailService:
 * login codes, welcome and notice e-mails), written for this project. Keeps each accepted mail in memory.
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR MailServer) [PORT]      (default 8096)
 * The program reaches it with MAILERSEND_URL=http://localhost:8096 (MAILERSEND_TOKEN: any non-empty token).
 * Like the provider it answers 401 without a Bearer token, 422 {"message", "errors": {field: [..]}} when from.email,
 * to[].email, subject or html/text is missing or not an e-mail address, and 202 with X-Message-Id otherwise.
 * Tester: GET / lists the mails newest first (text of each shown; links open the HTML and attachments);
 * GET /mails.json[?to=ADDRESS] gives them as JSON; GET /mails/{id} the HTML, /mails/{id}/attachments/{n} a file.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes MailerSend-style send requests and keeps each accepted mail in an in-memory list in place
 * of delivering it. The same server also answers extra tester routes (the page, /mails.json and
 * /mails/{id}) that MailerSend does not have.
 */
public class MailServer {

	/** Accepted mails, oldest first: id, at, from, to (list of addresses), subject, html, text, attachments. */
	private static final List<Map<String, Object>> mails = new CopyOnWriteArrayList<>();
	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", MailServer::handle);
		server.start();
		System.out.println("MailerSend stand-in on http://localhost:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String[] p = path.split("/");
			String method = ex.getRequestMethod();
			if (path.equals("/v1/email") && method.equals("POST")) {
				receive(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else if (path.isEmpty() && method.equals("GET")) {
				page(ex);
			} else if (path.equals("/mails.json") && method.equals("GET")) {
				String to = ex.getRequestURI().getRawQuery() == null ? null
						: URLDecoder.decode(ex.getRequestURI().getRawQuery().replaceFirst("^to=", ""), StandardCharsets.UTF_8);
				List<Map<String, Object>> list = new ArrayList<>();
				for (int i = mails.size() - 1; i >= 0; i--) {
					if (to == null || ((List<?>) mails.get(i).get("to")).contains(to)) {
						Map<String, Object> m = new LinkedHashMap<>(mails.get(i));
						m.put("attachments", names(m));
						list.add(m);
					}
				}
				send(ex, 200, "application/json; charset=UTF-8", Json.write(list).getBytes(StandardCharsets.UTF_8));
			} else if (p.length >= 3 && p[1].equals("mails") && find(p[2]) != null) {
				Map<String, Object> m = find(p[2]);
				List<?> att = (List<?>) m.get("attachments");
				if (p.length == 3) {
					Object html = m.get("html") != null ? m.get("html") : "<pre>" + esc(String.valueOf(m.get("text"))) + "</pre>";
					send(ex, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
				} else if (p.length == 5 && p[3].equals("attachments") && p[4].matches("\\d+") && Integer.parseInt(p[4]) < att.size()) {
					Map<?, ?> a = (Map<?, ?>) att.get(Integer.parseInt(p[4]));
					ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + a.get("filename") + "\"");
					send(ex, 200, "application/octet-stream", Base64.getMimeDecoder().decode(a.get("content").toString()));
				} else {
					error(ex, 404, "Not found", Map.of());
				}
			} else {
				error(ex, 404, "The route " + path + " could not be found.", Map.of());
			}
		} catch (Exception e) {
			e.printStackTrace();
			error(ex, 500, "Server Error: " + e, Map.of());
		} finally {
			ex.close();
		}
	}

	private static void receive(HttpExchange ex, String body) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Any non-blank Bearer token is accepted, whereas MailerSend checks the token against an
		// account.
		if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
			error(ex, 401, "Unauthenticated.", Map.of());
			return;
		}
		Map<?, ?> j;
		try {
			j = (Map<?, ?>) Json.parse(body);
		} catch (IllegalArgumentException | ClassCastException e) {
			error(ex, 400, "The request body is not valid JSON: " + e.getMessage(), Map.of());
			return;
		}
		Map<String, List<String>> errors = new LinkedHashMap<>();
		Object from = j.get("from") instanceof Map<?, ?> f ? f.get("email") : null;
		if (from == null || from.toString().isBlank()) {
			errors.put("from.email", List.of("The from.email field is required."));
		} else if (!from.toString().matches(EMAIL)) {
			errors.put("from.email", List.of("The from.email must be a valid email address."));
		}
		List<String> to = new ArrayList<>();
		if (!(j.get("to") instanceof List<?> l) || l.isEmpty()) {
			errors.put("to", List.of("The to field is required."));
		} else {
			for (int i = 0; i < l.size(); i++) {
				Object e = l.get(i) instanceof Map<?, ?> r ? r.get("email") : null;
				if (e == null || !e.toString().matches(EMAIL)) {
					errors.put("to." + i + ".email", List.of(e == null ? "The to." + i + ".email field is required."
							: "The to." + i + ".email must be a valid email address."));
				} else {
					to.add(e.toString());
				}
			}
		}
		if (j.get("subject") == null || j.get("subject").toString().isBlank()) {
			errors.put("subject", List.of("The subject field is required."));
		}
		// A template_id alone is not enough in this stub: the mail needs html or text, although
		// MailerSend accepts a template in their place.
		if ((j.get("html") == null || j.get("html").toString().isBlank()) && (j.get("text") == null || j.get("text").toString().isBlank())) {
			errors.put("text", List.of("The text field is required when none of html / template id are present."));
		}
		List<Object> attachments = j.get("attachments") instanceof List<?> a ? new ArrayList<>(a) : new ArrayList<>();
		for (Object a : attachments) {
			if (!(a instanceof Map<?, ?> m) || m.get("content") == null || m.get("filename") == null) {
				errors.put("attachments", List.of("Each attachment needs content and filename."));
			}
		}
		if (!errors.isEmpty()) {
			String first = errors.values().iterator().next().get(0);
			error(ex, 422, errors.size() == 1 ? first : first + " (and " + (errors.size() - 1) + " more error" + (errors.size() > 2 ? "s" : "") + ")", errors);
			return;
		}
		Map<String, Object> mail = new LinkedHashMap<>();
		String id = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
		mail.put("id", id);
		mail.put("at", LocalDateTime.now().withNano(0).toString());
		mail.put("from", from.toString());
		mail.put("to", to);
		mail.put("subject", j.get("subject").toString());
		mail.put("html", j.get("html"));
		mail.put("text", j.get("text") != null ? j.get("text").toString() : strip(j.get("html").toString()));
		mail.put("attachments", attachments);
		mails.add(mail);
		System.out.println(mail.get("at") + " mail " + id + " to " + to + ": " + mail.get("subject"));
		ex.getResponseHeaders().add("X-Message-Id", id);
		ex.sendResponseHeaders(202, -1);
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>Mail stand-in</title><h1>Mail stand-in: "
				+ mails.size() + " mails, newest first</h1><table border=1 cellpadding=4><tr><th>when<th>from<th>to<th>subject<th>text");
		for (int i = mails.size() - 1; i >= 0; i--) {
			Map<String, Object> m = mails.get(i);
			String text = m.get("text").toString();
			sb.append("<tr><td>").append(m.get("at")).append("<td>").append(esc(m.get("from").toString())).append("<td>")
					.append(esc(String.join(", ", ((List<?>) m.get("to")).stream().map(String::valueOf).toList()))).append("<td><a href='/mails/").append(m.get("id")).append("'>")
					.append(esc(m.get("subject").toString())).append("</a><td>").append(esc(text.length() > 400 ? text.substring(0, 400) + "…" : text));
			List<String> names = names(m);
			for (int n = 0; n < names.size(); n++) {
				sb.append("<br>📎 <a href='/mails/").append(m.get("id")).append("/attachments/").append(n).append("'>").append(esc(names.get(n))).append("</a>");
			}
		}
		send(ex, 200, "text/html; charset=UTF-8", sb.append("</table>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static List<String> names(Map<String, Object> m) {
		List<String> names = new ArrayList<>();
		((List<?>) m.get("attachments")).forEach(a -> names.add(String.valueOf(((Map<?, ?>) a).get("filename"))));
		return names;
	}

	private static Map<String, Object> find(String id) {
		return mails.stream().filter(m -> m.get("id").equals(id)).findFirst().orElse(null);
	}

	/** The HTML as plain text, so a code in it can be read from the list. */
	private static String strip(String html) {
		return html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ").replace("&nbsp;", " ")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}

	private static void error(HttpExchange ex, int status, String message, Map<String, List<String>> errors) throws IOException {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("message", message);
		if (!errors.isEmpty()) {
			e.put("errors", errors);
		}
		send(ex, status, "application/json; charset=UTF-8", Json.write(e).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}
}
