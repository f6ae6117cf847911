// stand-in: PORT=8094 ENV=WAHA_URL=http://localhost:8094 ENV=WAHA_API_KEY=neosales-waha-key
/*
 * Stand-in for WAHA (WhatsApp HTTP API, WEBJS engine) as WahaService, WahaSendService and WahaWebhook use it,
 * written for this project. Sessions, messages and media are kept in memory and under /tmp/neosales-waha.
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR WahaServer) [PORT]      (default 8094; when WAHA_API_KEY is set, /api/* requires X-Api-Key)
 * The program reaches it with WAHA_URL=http://localhost:8094 and WAHA_API_KEY (the same value as the stand-in's).
 * Sessions: POST /api/sessions {name, config.webhooks[{url, events}], start} creates one (STOPPED, or STARTING when
 * start); GET/PUT/DELETE /api/sessions/{name}; POST /api/sessions/{name}/start|stop|restart|logout. A started
 * session is STARTING for 3 s, then SCAN_QR_CODE (or WORKING when paired before); GET /api/{name}/auth/qr gives a
 * PNG while scanning. The tester pairs it by opening http://localhost:8094/scan?session=NAME[&number=DIGITS]
 * (the link is also on the QR image and on the page GET /): the session becomes WORKING.
 * Messages: POST /api/sendText {session, chatId, text} and /api/sendImage|sendFile|sendVoice {session, chatId,
 * file{mimetype, filename, data|url}} need a WORKING session and return the message (its id in _data.id.id);
 * 2 s later a message.ack (ack 2, delivered) is posted to the session's webhooks, and /read?id=ID posts ack 3.
 * Sent and received media are served at GET /api/files/{session}/{file}. GET /api/contacts/check-exists?phone=N
 * &session=S -> numberExists (true for a Brazilian mobile: 55 + area code + 9 + 8 digits).
 * Incoming messages (tester): /incoming?session=S&from=DIGITS&text=... (GET or POST), or POST the file's bytes to
 * /incoming?session=S&from=DIGITS&type=ptt|image|document&filename=F; a "message" event goes to the webhooks.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public class WahaServer {

	private static final Map<String, Session> sessions = new ConcurrentHashMap<>();
	/** Every message sent or received, by short id. */
	private static final Map<String, Map<String, Object>> messages = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService later = Executors.newScheduledThreadPool(4);
	private static final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
	private static final Path FILES = Path.of("/tmp/neosales-waha");
	private static final Random random = new Random();
	private static String base;
	private static String apiKey;

	static final class Session {
		String name, me;
		volatile String status = "STOPPED";
		boolean paired;
		Map<String, Object> config = new LinkedHashMap<>();
		final List<String> ids = new ArrayList<>(), log = new ArrayList<>();
	}

	public static void main(String[] args) throws IOException {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8094;
		base = System.getenv().getOrDefault("WAHA_URL", "http://localhost:" + port).replaceAll("/+$", "");
		apiKey = System.getenv("WAHA_API_KEY");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", WahaServer::handle);
		server.start();
		System.out.println("WAHA stand-in on http://localhost:" + port + (apiKey == null || apiKey.isEmpty() ? "" : " (X-Api-Key required)"));
	}

	@SuppressWarnings("unchecked")
	private static void handle(HttpExchange ex) throws IOException {
		try {
			String m = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String[] p = path.split("/");
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			Session s = p.length > 3 && p[2].equals("sessions") ? sessions.get(p[3]) : p.length > 2 ? sessions.get(p[2]) : null;
			if (path.isEmpty()) {
				page(ex);
			} else if (path.equals("/scan") || path.equals("/incoming") || path.equals("/read")) {
				tester(ex, path, q, body);
			} else if (apiKey != null && !apiKey.isEmpty() && !apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
				json(ex, 401, Map.of("message", "Unauthorized", "statusCode", 401));
			} else if (path.equals("/api/sessions") && m.equals("GET")) {
				List<Object> all = new ArrayList<>();
				sessions.values().forEach(x -> all.add(view(x)));
				json(ex, 200, all);
			} else if (path.equals("/api/sessions") && m.equals("POST")) {
				Map<?, ?> j = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
				String name = j.get("name") == null ? "default" : j.get("name").toString();
				if (sessions.containsKey(name)) {
					json(ex, 422, Map.of("message", "Session '" + name + "' already exists. Use PUT to update it.", "statusCode", 422));
					return;
				}
				Session n = new Session();
				n.name = name;
				n.config = j.get("config") instanceof Map<?, ?> c ? new LinkedHashMap<>((Map<String, Object>) c) : new LinkedHashMap<>();
				sessions.put(name, n);
				if (!Boolean.FALSE.equals(j.get("start"))) {
					start(n);
				}
				json(ex, 201, view(n));
			} else if (p.length >= 4 && p[2].equals("sessions") && s == null) {
				json(ex, 404, Map.of("message", "Session '" + p[3] + "' does not exist", "statusCode", 404));
			} else if (p.length == 4 && p[2].equals("sessions")) {
				if (m.equals("PUT")) {
					Map<?, ?> j = (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8));
					if (j.get("config") instanceof Map<?, ?> c) {
						s.config = new LinkedHashMap<>((Map<String, Object>) c);
					}
				} else if (m.equals("DELETE")) {
					sessions.remove(s.name);
				}
				json(ex, 200, view(s));
			} else if (p.length == 5 && p[2].equals("sessions") && m.equals("POST")) {
				switch (p[4]) {
				case "start", "restart" -> start(s);
				case "stop" -> s.status = "STOPPED";
				case "logout" -> { s.status = "STOPPED"; s.paired = false; s.me = null; }
				default -> { json(ex, 404, Map.of("message", "Unknown action " + p[4])); return; }
				}
				json(ex, 201, view(s));
			} else if (p.length == 5 && p[3].equals("auth") && p[4].equals("qr") && m.equals("GET")) {
				qr(ex, s, p[2], q.getOrDefault("format", "image"));
			} else if (path.equals("/api/contacts/check-exists") && m.equals("GET")) {
				if (sessions.get(q.getOrDefault("session", "default")) == null) {
					json(ex, 404, Map.of("message", "Session '" + q.get("session") + "' does not exist"));
					return;
				}
				String phone = q.getOrDefault("phone", "").replaceAll("\\D", "");
				// Existence here is only a pattern test on the digits: 55, an area code not
				// starting with 0, then 9 and eight more digits. WAHA asks WhatsApp instead. So
				// here an unregistered number of this shape still gives true, and every other
				// number, including landlines and other countries, gives false.
				json(ex, 200, Map.of("numberExists", phone.matches("55[1-9][0-9]9[0-9]{8}"), "chatId", phone + "@c.us"));
			} else if (p.length == 3 && p[1].equals("api") && p[2].startsWith("send") && m.equals("POST")) {
				send(ex, p[2], (Map<?, ?>) Json.parse(new String(body, StandardCharsets.UTF_8)));
			} else if (p.length == 5 && p[2].equals("files") && Files.exists(FILES.resolve(p[3]).resolve(p[4]))) {
				Path f = FILES.resolve(p[3]).resolve(p[4]);
				String type = Files.probeContentType(f);
				reply(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
			} else {
				json(ex, 404, Map.of("message", "Cannot " + m + " " + path, "statusCode", 404));
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			json(ex, 400, Map.of("message", String.valueOf(e.getMessage()), "statusCode", 400));
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 500, Map.of("message", String.valueOf(e), "statusCode", 500));
		} finally {
			ex.close();
		}
	}

	/**
	 * A started session always moves after a fixed 3 s, to WORKING if it was paired before and to
	 * SCAN_QR_CODE otherwise. It never ends in FAILED, which WAHA can report.
	 */
	private static void start(Session s) {
		s.status = "STARTING";
		later.schedule(() -> {
			if ("STARTING".equals(s.status)) {
				s.status = s.paired ? "WORKING" : "SCAN_QR_CODE";
			}
		}, 3, TimeUnit.SECONDS);
	}

	private static Map<String, Object> view(Session s) {
		Map<String, Object> v = new LinkedHashMap<>();
		v.put("name", s.name);
		v.put("status", s.status);
		v.put("config", s.config);
		v.put("me", "WORKING".equals(s.status) ? Map.of("id", s.me + "@c.us", "pushName", s.name) : null);
		v.put("engine", Map.of("engine", "WEBJS"));
		return v;
	}

	/** A PNG with a block pattern and the scan link (the phone is not real, the tester opens the link). */
	private static void qr(HttpExchange ex, Session s, String name, String format) throws IOException {
		if (s == null || !"SCAN_QR_CODE".equals(s.status)) {
			json(ex, 422, Map.of("message", "Can get QR code only in SCAN_QR_CODE status. The current status is "
					+ (s == null ? "unknown session" : s.status), "statusCode", 422));
			return;
		}
		// With format=raw, WAHA returns the WhatsApp pairing string, but this stub returns the
		// /scan link. The PNG below is a random block pattern with that link under it, so no phone
		// can scan it.
		String link = base + "/scan?session=" + enc(name);
		if (format.equals("raw")) {
			json(ex, 200, Map.of("value", link));
			return;
		}
		BufferedImage img = new BufferedImage(330, 400, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 330, 400);
		g.setColor(Color.BLACK);
		Random r = new Random((name + System.currentTimeMillis() / 20000).hashCode());
		for (int y = 0; y < 29; y++) {
			for (int x = 0; x < 29; x++) {
				boolean finder = (x < 7 || x > 21) && y < 7 || x < 7 && y > 21;
				int fx = x > 21 ? x - 22 : x, fy = y > 21 ? y - 22 : y;
				boolean dark = finder ? fx == 0 || fx == 6 || fy == 0 || fy == 6 || fx >= 2 && fx <= 4 && fy >= 2 && fy <= 4 : r.nextBoolean();
				if (dark) {
					g.fillRect(20 + x * 10, 20 + y * 10, 10, 10);
				}
			}
		}
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		g.drawString("WAHA stand-in: to pair, open", 20, 335);
		g.drawString(link.length() > 48 ? link.substring(0, 48) : link, 20, 355);
		g.drawString(link.length() > 48 ? link.substring(48) : "", 20, 375);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		reply(ex, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange ex, String route, Map<?, ?> j) throws Exception {
		Session s = sessions.get(String.valueOf(j.get("session") == null ? "default" : j.get("session")));
		if (s == null || !"WORKING".equals(s.status)) {
			json(ex, 422, Map.of("message", "Session status is not as expected. Try again later or restart the session",
					"session", String.valueOf(j.get("session")), "status", s == null ? "NOT_FOUND" : s.status));
			return;
		}
		String chatId = String.valueOf(j.get("chatId")), id = newId(), text = "", type = "chat", mediaUrl = null, filename = null;
		// Only one-to-one chat ids of 8 to 15 digits ending in @c.us pass this check. WAHA also
		// sends to group chats (@g.us), which get 400 in this stub.
		if (!chatId.matches("\\d{8,15}@c\\.us")) {
			throw new IllegalArgumentException("chatId must be like 5511987654321@c.us, not " + chatId);
		}
		if (route.equals("sendText")) {
			text = j.get("text") == null ? "" : j.get("text").toString();
			if (text.isEmpty()) {
				throw new IllegalArgumentException("text is required");
			}
		} else if (List.of("sendImage", "sendFile", "sendVoice").contains(route) && j.get("file") instanceof Map<?, ?> f) {
			byte[] data = f.get("data") != null ? Base64.getDecoder().decode(f.get("data").toString())
					: f.get("url") != null ? http.send(HttpRequest.newBuilder(URI.create(f.get("url").toString())).build(),
							HttpResponse.BodyHandlers.ofByteArray()).body() : null;
			if (data == null) {
				throw new IllegalArgumentException("file.data or file.url is required");
			}
			filename = f.get("filename") == null ? "file" : f.get("filename").toString();
			type = route.equals("sendVoice") ? "ptt" : route.equals("sendImage") ? "image" : "document";
			mediaUrl = store(s.name, id, filename, data);
			text = j.get("caption") == null ? "" : j.get("caption").toString();
		} else {
			json(ex, 400, Map.of("message", "Unsupported " + route + " (or missing file)", "statusCode", 400));
			return;
		}
		Map<String, Object> msg = message(s, id, true, chatId, text, type, mediaUrl, filename);
		json(ex, 201, msg);
		// The delivery ack always comes after a fixed 2 s, and READ comes only when the tester
		// opens /read. WAHA sends acks as WhatsApp reports them and can also send ERROR or PLAYED,
		// which this stub never does.
		later.schedule(() -> ack(s, msg, 2), 2, TimeUnit.SECONDS);
	}

	/** A message shaped as WAHA's WEBJS engine gives it (payload of the message and message.ack events). */
	private static Map<String, Object> message(Session s, String id, boolean fromMe, String chat, String body, String type,
			String mediaUrl, String filename) {
		String me = s.me + "@c.us";
		long now = Instant.now().getEpochSecond();
		Map<String, Object> data = new LinkedHashMap<>();
		data.put("id", Map.of("fromMe", fromMe, "remote", chat, "id", id, "_serialized", fromMe + "_" + chat + "_" + id));
		data.put("body", body);
		data.put("type", type);
		data.put("from", fromMe ? me : chat);
		data.put("to", fromMe ? chat : me);
		data.put("t", now);
		if (filename != null) {
			data.put("filename", filename);
		}
		Map<String, Object> msg = new LinkedHashMap<>();
		msg.put("id", fromMe + "_" + chat + "_" + id);
		msg.put("timestamp", now);
		msg.put("from", data.get("from"));
		msg.put("fromMe", fromMe);
		msg.put("to", data.get("to"));
		msg.put("body", body);
		msg.put("hasMedia", mediaUrl != null);
		if (mediaUrl != null) {
			msg.put("mediaUrl", mediaUrl);
		}
		msg.put("ack", fromMe ? 1 : 0);
		msg.put("_data", data);
		messages.put(id, msg);
		synchronized (s) {
			s.ids.add(id);
		}
		return msg;
	}

	private static void ack(Session s, Map<String, Object> msg, int ack) {
		msg.put("ack", ack);
		Map<String, Object> payload = new LinkedHashMap<>(msg);
		payload.put("ackName", ack == 2 ? "DEVICE" : "READ");
		event(s, "message.ack", payload);
	}

	/** Posts the event to each of the session's webhooks that asked for it, and logs the answer. */
	private static void event(Session s, String event, Map<String, Object> payload) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("id", "evt_" + newId().toLowerCase());
		e.put("timestamp", System.currentTimeMillis());
		e.put("event", event);
		e.put("session", s.name);
		e.put("metadata", s.config.get("metadata"));
		e.put("me", Map.of("id", s.me + "@c.us", "pushName", s.name));
		e.put("payload", payload);
		e.put("engine", "WEBJS");
		for (Object o : s.config.get("webhooks") instanceof List<?> l ? l : List.of()) {
			Map<?, ?> hook = (Map<?, ?>) o;
			Object events = hook.get("events") == null ? List.of("message") : hook.get("events");
			if (!(events instanceof List<?> ev) || !ev.contains(event) && !ev.contains("*")) {
				continue;
			}
			String line;
			try {
				// Each subscribed webhook gets a single attempt with a 60 s timeout, and the
				// outcome is only written to the session log. WAHA instead retries failed webhook
				// calls according to the webhook's retries settings.
				HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(hook.get("url").toString())).timeout(Duration.ofSeconds(60))
						.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(Json.write(e))).build(),
						HttpResponse.BodyHandlers.ofString());
				line = r.statusCode() + " " + r.body().substring(0, Math.min(200, r.body().length()));
			} catch (Exception x) {
				line = x.toString();
			}
			synchronized (s) {
				s.log.add(Instant.now() + " " + event + " " + payload.get("id") + " -> " + hook.get("url") + ": " + line);
			}
		}
	}

	private static void tester(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws Exception {
		Session s = sessions.get(q.getOrDefault("session", ""));
		if (path.equals("/read")) {
			Map<String, Object> msg = messages.get(q.getOrDefault("id", ""));
			Session owner = sessions.values().stream().filter(x -> x.ids.contains(q.get("id"))).findFirst().orElse(null);
			if (msg == null || owner == null || !Boolean.TRUE.equals(msg.get("fromMe"))) {
				html(ex, 404, "No sent message " + q.get("id"));
				return;
			}
			later.execute(() -> ack(owner, msg, 3));
		} else if (s == null) {
			html(ex, 404, "No session " + q.get("session"));
			return;
		} else if (path.equals("/scan")) {
			if (!"SCAN_QR_CODE".equals(s.status)) {
				html(ex, 409, "Session " + s.name + " is " + s.status + "; it can be paired only in SCAN_QR_CODE");
				return;
			}
			String n = q.getOrDefault("number", "").replaceAll("\\D", "");
			// WAHA takes the number from the phone that scanned the code. Here, without a number
			// parameter, the session name's digits are used if there are at least 10. Otherwise a
			// fixed number is used, so all sessions paired that way share it.
			s.me = !n.isEmpty() ? n : s.name.replaceAll("\\D", "").length() >= 10 ? s.name.replaceAll("\\D", "") : "550000000000";
			s.paired = true;
			s.status = "WORKING";
		} else {
			String from = q.getOrDefault("from", "").replaceAll("\\D", ""), text = q.getOrDefault("text", "");
			if (!"WORKING".equals(s.status) || from.length() < 8 || body.length == 0 && text.isEmpty()) {
				html(ex, 400, "Needs a WORKING session (" + s.name + " is " + s.status + "), from=DIGITS and a text or a file body");
				return;
			}
			String id = newId(), type = body.length == 0 ? "chat" : q.getOrDefault("type", "document");
			String filename = body.length == 0 ? null : q.getOrDefault("filename", id + (type.equals("ptt") ? ".ogg" : type.equals("image") ? ".jpg" : ".bin"));
			Map<String, Object> msg = message(s, id, false, from + "@c.us", text, type, body.length == 0 ? null : store(s.name, id, filename, body), filename);
			later.execute(() -> event(s, "message", msg));
			if (ex.getRequestMethod().equals("POST")) {
				json(ex, 201, msg);
				return;
			}
		}
		ex.getResponseHeaders().add("Location", "/");
		html(ex, 303, "Done. Back to the list: /");
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>WAHA stand-in</title><h1>WAHA stand-in</h1>"
				+ "<form action=/incoming>Incoming message: session <input name=session> from <input name=from placeholder=5511987654321>"
				+ " text <input name=text size=40> <button>receive</button></form>");
		for (Session s : sessions.values()) {
			sb.append("<h2>").append(esc(s.name)).append(" — ").append(s.status).append(s.me == null ? "" : " (number " + s.me + ")")
					.append("SCAN_QR_CODE".equals(s.status) ? " <a href='/scan?session=" + enc(s.name) + "'>scan (pair)</a>" : "")
					.append("</h2><p>config: ").append(esc(Json.write(s.config))).append("<table border=1 cellpadding=4>")
					.append("<tr><th>id<th>when<th>from<th>to<th>type<th>body / media<th>ack");
			List<String> ids;
			List<String> log;
			synchronized (s) {
				ids = new ArrayList<>(s.ids);
				log = new ArrayList<>(s.log);
			}
			for (int i = ids.size() - 1; i >= 0; i--) {
				Map<String, Object> m = messages.get(ids.get(i));
				Map<?, ?> d = (Map<?, ?>) m.get("_data");
				sb.append("<tr><td>").append(ids.get(i)).append("<td>").append(Instant.ofEpochSecond(((Number) m.get("timestamp")).longValue()))
						.append("<td>").append(d.get("from")).append("<td>").append(d.get("to")).append("<td>").append(d.get("type")).append("<td>")
						.append(esc(String.valueOf(m.get("body")))).append(m.get("mediaUrl") == null ? "" : " <a href='" + m.get("mediaUrl") + "'>media</a>")
						.append("<td>").append(m.get("ack"))
						.append(Boolean.TRUE.equals(m.get("fromMe")) ? " <a href='/read?id=" + ids.get(i) + "'>mark read</a>" : "");
			}
			sb.append("</table><pre>");
			log.subList(Math.max(0, log.size() - 20), log.size()).forEach(l -> sb.append(esc(l)).append('\n'));
			sb.append("</pre>");
		}
		reply(ex, 200, "text/html; charset=UTF-8", sb.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String store(String session, String id, String filename, byte[] data) throws IOException {
		String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
		Files.createDirectories(FILES.resolve(session));
		Files.write(FILES.resolve(session).resolve(id + ext), data);
		return base + "/api/files/" + enc(session) + "/" + id + ext;
	}

	private static String newId() {
		StringBuilder b = new StringBuilder("3EB0");
		for (int i = 0; i < 16; i++) {
			b.append("0123456789ABCDEF".charAt(random.nextInt(16)));
		}
		return b.toString();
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

	private static void json(HttpExchange ex, int status, Object body) throws IOException {
		reply(ex, status, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, int status, String text) throws IOException {
		reply(ex, status, "text/html; charset=UTF-8", ("<!doctype html><meta charset=utf-8><p>" + esc(text) + "<p><a href=/>back</a>").getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
	}
}
