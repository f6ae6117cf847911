// stand-in: PORT=8093 ENV=MOORSE_URL=http://localhost:8093
/*
 * Stand-in for the Moorse WhatsApp API as WhatsAppMoorseApi (whatsapp chat, marketing, number check,
 * billing) calls it, written for this project. Keeps what each account (integration) sends, in memory.
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR MoorseServer) [PORT] [INTEGRATION_ID ...]      (default 8093)
 * The program reaches it with MOORSE_URL=http://localhost:8093 (token: the TOKEN_MOORSE configuration row, any value).
 * An account is known once registered: the form at http://localhost:8093/, or
 *   curl -X POST 'http://localhost:8093/register?id=INTEGRATION_ID'   (the account's mooseId; or ids given at start)
 * and /disconnect?id=... makes its status check fail until it is registered again.
 * API (Authorization header required): GET /v1/integration/{id}/status -> data.status CONNECTED|DISCONNECTED
 * (404 for unknown ids); POST /v2/whatsapp/{id}/send-message|send-buttons|send-list|send-file|send-template ->
 * data.control = the new message id; POST /v2/whatsapp/{id}/contacts; GET /v2/whatsapp/{id}/check-number?number=N ->
 * data.exists (true for a Brazilian mobile: 55 + area code + 9 + 8 digits); GET /v1/billing/{id} -> this month's
 * messages counted per type at the PRICES below, valorTotal = max(minimoMensal, sum).
 * Tester: GET / lists accounts and their messages (newest first); GET /messages.json the same as JSON.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MoorseServer {

	/** Price per message by type (R$) and the monthly minimum. */
	private static final Map<String, Double> PRICES = Map.of("MENSAGEM", 0.05, "BOTOES", 0.06, "LISTA", 0.06, "ARQUIVO", 0.08,
			"TEMPLATE", 0.35);
	private static final double MINIMO_MENSAL = 49.90;
	private static final Map<String, String> TYPES = Map.of("send-message", "MENSAGEM", "send-buttons", "BOTOES", "send-list",
			"LISTA", "send-file", "ARQUIVO", "send-template", "TEMPLATE");
	/** Accounts by integration id: status, messages sent (newest last), contacts registered. */
	private static final Map<String, Account> accounts = new ConcurrentHashMap<>();

	static final class Account {
		volatile String status = "CONNECTED";
		final List<Map<String, Object>> messages = new ArrayList<>();
		final Map<String, String> contacts = new ConcurrentHashMap<>();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
		for (int i = 1; i < args.length; i++) {
			accounts.put(args[i], new Account());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", MoorseServer::handle);
		server.start();
		System.out.println("Moorse stand-in on http://localhost:" + port + ", accounts " + accounts.keySet());
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String method = ex.getRequestMethod();
			String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (p.length <= 1) {
				page(ex);
			} else if (p[1].equals("messages.json")) {
				Map<String, Object> all = new LinkedHashMap<>();
				accounts.forEach((id, a) -> all.put(id, Map.of("status", a.status, "messages", copy(a), "contacts", a.contacts)));
				send(ex, 200, "application/json", Json.write(all));
			} else if ((p[1].equals("register") || p[1].equals("disconnect")) && q.get("id") != null && !q.get("id").isBlank()) {
				accounts.computeIfAbsent(q.get("id").trim(), k -> new Account()).status = p[1].equals("register") ? "CONNECTED" : "DISCONNECTED";
				ex.getResponseHeaders().add("Location", "/");
				send(ex, 303, "text/plain", p[1] + " " + q.get("id") + "\n");
			} else if (ex.getRequestHeaders().getFirst("Authorization") == null || ex.getRequestHeaders().getFirst("Authorization").isBlank()) {
				error(ex, 401, "Unauthorized: missing Authorization token");
			} else if (p.length < 4 || accounts.get(p[3]) == null) {
				error(ex, 404, p.length < 4 ? "Not found" : "Integration " + p[3] + " not found");
			} else {
				api(ex, method, p, q, body, accounts.get(p[3]));
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			error(ex, 400, "Invalid request: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			error(ex, 500, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private static void api(HttpExchange ex, String method, String[] p, Map<String, String> q, String body, Account a) throws IOException {
		String route = method + " " + p[1] + "/" + p[2] + "/{id}/" + (p.length > 4 ? p[4] : "");
		if (route.equals("GET v1/integration/{id}/status")) {
			send(ex, 200, "application/json", Json.write(Map.of("data", Map.of("integrationId", p[3], "status", a.status))));
		} else if (route.equals("GET v1/billing/{id}/")) {
			billing(ex, a);
		} else if (route.equals("GET v2/whatsapp/{id}/check-number")) {
			String n = q.getOrDefault("number", "").replaceAll("\\D", "");
			boolean exists = n.matches("55[1-9][0-9]9[0-9]{8}");
			send(ex, 200, "application/json", Json.write(Map.of("data", Map.of("number", n, "exists", exists))));
		} else if (!"CONNECTED".equals(a.status)) {
			error(ex, 400, "Integration " + p[3] + " is not connected");
		} else if (route.equals("POST v2/whatsapp/{id}/contacts")) {
			Map<?, ?> j = (Map<?, ?>) Json.parse(body);
			String number = require(j, "number");
			a.contacts.put(number, j.get("name") == null ? "" : j.get("name").toString());
			send(ex, 201, "application/json", Json.write(Map.of("data", Map.of("number", number, "name", a.contacts.get(number)))));
		} else if (method.equals("POST") && p[2].equals("whatsapp") && TYPES.containsKey(p.length > 4 ? p[4] : "")) {
			sendMessage(ex, p[4], (Map<?, ?>) Json.parse(body), a);
		} else {
			error(ex, 404, "No route for " + method + " " + ex.getRequestURI().getPath());
		}
	}

	/** Stores the message after checking the fields its kind needs; data.control is its id. */
	private static void sendMessage(HttpExchange ex, String action, Map<?, ?> j, Account a) throws IOException {
		String to = require(j, "to").replaceAll("\\D", "");
		if (to.length() < 10) {
			throw new IllegalArgumentException("'to' is not a phone number");
		}
		String text;
		switch (action) {
		case "send-message" -> text = require(j, "body");
		case "send-buttons" -> text = require(j, "title") + " " + j.get("buttonsId");
		case "send-list" -> text = require(j, "body") + " " + require(j, "sections");
		case "send-template" -> text = "template " + require(j, "template") + " " + j.get("components");
		default -> text = "arquivo " + require(j, "filename") + " (" + Base64.getDecoder().decode(require(j, "body")).length + " bytes)";
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("control", UUID.randomUUID().toString());
		m.put("tipo", TYPES.get(action));
		m.put("to", to);
		m.put("text", text);
		m.put("dataHora", LocalDateTime.now().withNano(0).toString());
		m.put("status", "SENT");
		synchronized (a) {
			a.messages.add(m);
		}
		send(ex, 201, "application/json", Json.write(Map.of("data", m, "message", "Mensagem enviada")));
	}

	private static void billing(HttpExchange ex, Account a) throws IOException {
		String month = YearMonth.now().toString();
		Map<String, Integer> count = new LinkedHashMap<>();
		for (Map<String, Object> m : copy(a)) {
			if (m.get("dataHora").toString().startsWith(month)) {
				count.merge(m.get("tipo").toString(), 1, Integer::sum);
			}
		}
		List<Object> itens = new ArrayList<>();
		double sum = 0;
		for (Map.Entry<String, Integer> e : count.entrySet()) {
			double unit = PRICES.get(e.getKey());
			double total = Math.round(unit * e.getValue() * 100) / 100.0;
			sum += total;
			itens.add(Map.of("tipo", e.getKey(), "quantidade", e.getValue(), "valorUnitario", unit, "valorTotal", total));
		}
		double valorTotal = Math.round(Math.max(MINIMO_MENSAL, sum) * 100) / 100.0;
		send(ex, 200, "application/json", Json.write(Map.of("data", Map.of("mes", month, "valorTotal", valorTotal,
				"minimoMensal", MINIMO_MENSAL, "itens", itens))));
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>Moorse stand-in</title><h1>Moorse stand-in</h1>"
				+ "<form action=/register>Register account (integration id / mooseId): <input name=id> <button>register</button></form>");
		accounts.forEach((id, a) -> {
			sb.append("<h2>").append(html(id)).append(" — ").append(a.status).append(" <a href='/")
					.append(a.status.equals("CONNECTED") ? "disconnect" : "register").append("?id=").append(html(id)).append("'>")
					.append(a.status.equals("CONNECTED") ? "disconnect" : "reconnect").append("</a></h2><table border=1 cellpadding=4>")
					.append("<tr><th>when<th>type<th>to<th>text<th>control");
			List<Map<String, Object>> list = copy(a);
			for (int i = list.size() - 1; i >= 0; i--) {
				Map<String, Object> m = list.get(i);
				sb.append("<tr><td>").append(m.get("dataHora")).append("<td>").append(m.get("tipo")).append("<td>").append(m.get("to"))
						.append("<td>").append(html(m.get("text").toString())).append("<td>").append(m.get("control"));
			}
			sb.append("</table>");
		});
		send(ex, 200, "text/html; charset=UTF-8", sb.toString());
	}

	private static List<Map<String, Object>> copy(Account a) {
		synchronized (a) {
			return new ArrayList<>(a.messages);
		}
	}

	private static String require(Map<?, ?> j, String field) {
		Object v = j.get(field);
		if (v == null || v.toString().isBlank()) {
			throw new IllegalArgumentException("field '" + field + "' is required");
		}
		return v instanceof String s ? s : Json.write(v);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		send(ex, status, "application/json", Json.write(Map.of("message", message, "errors", List.of(message))));
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type.contains("charset") ? type : type + "; charset=UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}
}
