// stand-in: PORT=8095 ENV=SMS_URL=http://localhost:8095
/*
 * Stand-in for the SMS provider as sms/service/SmsService calls it (login and contact codes), written for
 * this project: POST /sms {"numero": digits, "mensagem": text} -> 201 {"id", "numero", "status": "ENVIADO"};
 * 400 {"erro"} when the number is not 10-15 digits or the text is empty. Messages are kept in memory per number.
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR SmsServer) [PORT]      (default 8095)
 * The program reaches it with SMS_URL=http://localhost:8095.
 * Tester: GET / lists the messages per number, newest first; GET /sms.json[?numero=DIGITS] the same as JSON.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class SmsServer {

	/** Messages per number (digits), oldest first. */
	private static final Map<String, List<Map<String, Object>>> byNumber = new ConcurrentSkipListMap<>();
	private static final AtomicLong seq = new AtomicLong();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8095;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", SmsServer::handle);
		server.start();
		System.out.println("SMS stand-in on http://localhost:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String method = ex.getRequestMethod();
			if (path.equals("/sms") && method.equals("POST")) {
				receive(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else if (path.isEmpty() && method.equals("GET")) {
				page(ex);
			} else if (path.equals("/sms.json") && method.equals("GET")) {
				String q = ex.getRequestURI().getQuery();
				String numero = q != null && q.startsWith("numero=") ? q.substring(7).replaceAll("\\D", "") : null;
				Map<String, Object> out = new LinkedHashMap<>();
				byNumber.forEach((n, list) -> {
					if (numero == null || n.equals(numero)) {
						List<Object> newest = new ArrayList<>(list);
						java.util.Collections.reverse(newest);
						out.put(n, newest);
					}
				});
				send(ex, 200, "application/json; charset=UTF-8", Json.write(out));
			} else {
				send(ex, 404, "application/json; charset=UTF-8", Json.write(Map.of("erro", "Rota inexistente: " + method + " " + path)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=UTF-8", Json.write(Map.of("erro", String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	private static void receive(HttpExchange ex, String body) throws IOException {
		Map<?, ?> j;
		try {
			j = (Map<?, ?>) Json.parse(body);
		} catch (IllegalArgumentException | ClassCastException e) {
			send(ex, 400, "application/json; charset=UTF-8", Json.write(Map.of("erro", "JSON inválido: " + e.getMessage())));
			return;
		}
		String numero = j.get("numero") == null ? "" : j.get("numero").toString();
		String mensagem = j.get("mensagem") == null ? "" : j.get("mensagem").toString();
		if (!numero.matches("\\d{10,15}") || mensagem.isBlank()) {
			send(ex, 400, "application/json; charset=UTF-8",
					Json.write(Map.of("erro", mensagem.isBlank() ? "mensagem vazia" : "numero inválido: " + numero)));
			return;
		}
		Map<String, Object> sms = new LinkedHashMap<>();
		sms.put("id", seq.incrementAndGet());
		sms.put("numero", numero);
		sms.put("mensagem", mensagem);
		sms.put("dataHora", LocalDateTime.now().withNano(0).toString());
		sms.put("status", "ENVIADO");
		byNumber.computeIfAbsent(numero, k -> new CopyOnWriteArrayList<>()).add(sms);
		System.out.println(sms.get("dataHora") + " SMS to " + numero + ": " + mensagem);
		send(ex, 201, "application/json; charset=UTF-8", Json.write(sms));
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>SMS stand-in</title><h1>SMS stand-in</h1>");
		if (byNumber.isEmpty()) {
			sb.append("<p>No SMS yet.");
		}
		byNumber.forEach((n, list) -> {
			sb.append("<h2>").append(n).append("</h2><table border=1 cellpadding=4><tr><th>when<th>message");
			for (int i = list.size() - 1; i >= 0; i--) {
				sb.append("<tr><td>").append(list.get(i).get("dataHora")).append("<td>").append(esc(list.get(i).get("mensagem").toString()));
			}
			sb.append("</table>");
		});
		send(ex, 200, "text/html; charset=UTF-8", sb.toString());
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
