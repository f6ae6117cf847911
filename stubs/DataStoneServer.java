// stand-in: PORT=8097 ENV=DATASTONE_URL=http://localhost:8097/v1
/*
 * Stand-in for the DataStone enrichment API as datastone/service/DataStoneSolicitaService and
 * DataStoneProcessaService call it, written for this project. An enrichment database is not rebuilt: each
 * document gets plausible data derived from its digits (name "EMPRESA <cnpj>" / "PESSOA <cpf>", an address,
 * phones and e-mails, two partners when asked), in the ';' layout of the seeded JSON_DATA_STONE configuration.
 *   POST /v1/enrichment/  {name, type: cnpj|cpf, partners, documents[]}  (header "AUTHORIZATION: Token ...")
 *        -> 201 {id, status: "processing"}; the batch and its documents are kept in memory.
 *   GET  /v1/enrichment/{id}/result/ -> {id, status: "processing"} until the batch is ready (READY_SECONDS,
 *        2 s), then {id, status: "done", file: "http://localhost:8097/files/{id}.csv"}; 404 for an unknown id.
 *   GET  /files/{id}.csv -> the result file of the batch's documents.
 * When a batch is ready it POSTs {id, status: "done"} to the program's webhook, as the provider does:
 *   ${NEOSALES_URL:-http://localhost:8080}/webhook-datastone?token=TOKEN, TOKEN = the second argument, or
 *   DATASTONE_WEBHOOK_TOKEN, or the seeded TOKEN_WEBHOOK_DATA_STONE value; retried while the program says
 *   the batch is not found yet (it saves the batch id after the request returns).
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR DataStoneServer) [PORT] [TOKEN]      (default 8097)
 * Tester: GET / lists the batches, their documents and the webhook answers; GET /v1/enrichment/ the same as JSON.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataStoneServer {

	private static final int READY_SECONDS = 2;
	private static final Pattern RESULT = Pattern.compile("^/v1/enrichment/(\\d+)/result$");
	private static final Pattern FILE = Pattern.compile("^/files/(\\d+)\\.csv$");
	/** Batches by id: name, type, partners, documents, created, status, webhook. */
	private static final Map<Integer, Map<String, Object>> batches = new ConcurrentSkipListMap<>();
	/** Ids go on from the start time, so a restarted provider does not hand out an earlier batch's id again. */
	private static final AtomicInteger seq = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1_000_000_000));
	private static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(8);
	private static int port;
	private static String webhookToken;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
		String env = System.getenv("DATASTONE_WEBHOOK_TOKEN");
		webhookToken = args.length > 1 ? args[1] : env != null && !env.isBlank() ? env : "token-webhook-datastone-local";
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", DataStoneServer::handle);
		server.start();
		System.out.println("DataStone stand-in on http://localhost:" + port + "/v1, webhook " + webhookUrl());
	}

	private static String webhookUrl() {
		String base = System.getenv("NEOSALES_URL");
		base = base == null || base.isBlank() ? "http://localhost:8080" : base.replaceAll("/+$", "");
		return base + "/webhook-datastone?token=" + URLEncoder.encode(webhookToken, StandardCharsets.UTF_8);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String method = ex.getRequestMethod();
			Matcher result = RESULT.matcher(path);
			Matcher file = FILE.matcher(path);
			if (path.isEmpty() && method.equals("GET")) {
				page(ex);
			} else if (file.matches() && method.equals("GET") && batches.containsKey(Integer.valueOf(file.group(1)))) {
				send(ex, 200, "text/csv; charset=UTF-8", csv(batches.get(Integer.valueOf(file.group(1)))));
			} else if (!path.startsWith("/v1/")) {
				send(ex, 404, "application/json", Json.write(Map.of("detail", "Not found.")));
			} else if (!String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).matches("Token \\S+")) {
				send(ex, 401, "application/json", Json.write(Map.of("detail", "Authentication credentials were not provided.")));
			} else if (path.equals("/v1/enrichment") && method.equals("POST")) {
				create(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} else if (path.equals("/v1/enrichment") && method.equals("GET")) {
				send(ex, 200, "application/json", Json.write(batches.values()));
			} else if (result.matches() && method.equals("GET")) {
				Map<String, Object> b = batches.get(Integer.valueOf(result.group(1)));
				if (b == null) {
					send(ex, 404, "application/json", Json.write(Map.of("detail", "Not found.")));
					return;
				}
				Map<String, Object> out = new LinkedHashMap<>();
				out.put("id", b.get("id"));
				out.put("status", b.get("status"));
				if ("done".equals(b.get("status"))) {
					out.put("file", "http://localhost:" + port + "/files/" + b.get("id") + ".csv");
				}
				send(ex, 200, "application/json", Json.write(out));
			} else {
				send(ex, 404, "application/json", Json.write(Map.of("detail", "Not found: " + method + " " + path)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json", Json.write(Map.of("detail", String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	private static void create(HttpExchange ex, String body) throws IOException {
		Map<?, ?> j;
		try {
			j = (Map<?, ?>) Json.parse(body);
		} catch (IllegalArgumentException | ClassCastException e) {
			send(ex, 400, "application/json", Json.write(Map.of("detail", "JSON parse error - " + e.getMessage())));
			return;
		}
		String type = String.valueOf(j.get("type"));
		List<String> docs = new ArrayList<>();
		if (j.get("documents") instanceof List<?> l) {
			for (Object o : l) {
				String d = String.valueOf(o).replaceAll("\\D", "");
				if (d.length() == (type.equals("cnpj") ? 14 : 11) && !docs.contains(d)) docs.add(d);
			}
		}
		if (!type.equals("cnpj") && !type.equals("cpf") || docs.isEmpty()) {
			send(ex, 400, "application/json", Json.write(Map.of("detail",
					docs.isEmpty() ? "documents: no valid " + type + " document" : "type: must be cnpj or cpf")));
			return;
		}
		Map<String, Object> b = new LinkedHashMap<>();
		int id = seq.incrementAndGet();
		b.put("id", id);
		b.put("name", String.valueOf(j.get("name")));
		b.put("type", type);
		b.put("partners", Boolean.TRUE.equals(j.get("partners")));
		b.put("documents", docs);
		b.put("created", LocalDateTime.now().withNano(0).toString());
		b.put("status", "processing");
		b.put("webhook", new ArrayList<String>());
		batches.put(id, b);
		System.out.println(b.get("created") + " batch " + id + " (" + type + ", " + docs.size() + " documents)");
		timer.schedule(() -> ready(b, 1), READY_SECONDS, TimeUnit.SECONDS);
		send(ex, 201, "application/json", Json.write(Map.of("id", id, "status", "processing")));
	}

	/** Marks the batch done and tells the program; retried (up to 10 times, 5 s apart) while it does not know the id yet. */
	@SuppressWarnings("unchecked")
	private static void ready(Map<String, Object> b, int attempt) {
		b.put("status", "done");
		List<String> log = (List<String>) b.get("webhook");
		String answer;
		boolean retry;
		try {
			HttpRequest req = HttpRequest.newBuilder(URI.create(webhookUrl())).timeout(Duration.ofMinutes(10))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(Json.write(Map.of("id", b.get("id"), "status", "done")))).build();
			HttpResponse<String> r = HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString());
			answer = r.statusCode() + " " + r.body();
			retry = r.statusCode() == 404;
		} catch (Exception e) {
			answer = "not delivered: " + e;
			retry = true;
		}
		log.add(LocalDateTime.now().withNano(0) + " #" + attempt + " " + answer);
		System.out.println("webhook batch " + b.get("id") + ": " + answer);
		if (retry && attempt < 10) {
			timer.schedule(() -> ready(b, attempt + 1), 5, TimeUnit.SECONDS);
		}
	}

	/** The result file: header plus one row per document, ';' separated, the columns JSON_DATA_STONE names. */
	@SuppressWarnings("unchecked")
	private static String csv(Map<String, Object> b) {
		boolean pj = b.get("type").equals("cnpj");
		List<String> head = new ArrayList<>(pj
				? List.of("CNPJ", "RAZAO", "LOGRADOURO", "NUMERO", "COMPLEMENTO", "BAIRRO", "CIDADE", "UF", "CEP", "FUNCIONARIOS")
				: List.of("CPF", "NOME", "NOME_MAE", "DATA_NASCIMENTO", "LOGRADOURO", "NUMERO", "COMPLEMENTO", "BAIRRO", "CIDADE", "UF", "CEP"));
		if (pj) {
			head.addAll(List.of("NOME_FANTASIA", "CNAE", "DATA_ABERTURA", "SITUACAO", "PORTE", "CAPITAL_SOCIAL"));
			for (int i = head.size(); i < 34; i++) head.add("RESERVADO_" + i);
			for (int s = 1; s <= 2; s++) {
				for (String c : List.of("CPF", "NOME", "TELEFONE1", "WHATS1", "TELEFONE2", "WHATS2", "EMAIL1", "EMAIL2")) head.add("SOCIO" + s + "_" + c);
			}
		}
		head.addAll(List.of("DDD_CEL1", "CEL1", "DDD_CEL2", "CEL2", "DDD_CEL3", "CEL3", "DDD_FIX1", "FIX1", "EMAIL1", "EMAIL2"));
		StringBuilder sb = new StringBuilder(String.join(";", head)).append('\n');
		for (String doc : (List<String>) b.get("documents")) {
			List<String> row = new ArrayList<>();
			long n = Long.parseLong(doc.substring(doc.length() - 8));
			String[] place = PLACES[(int) (n % PLACES.length)];
			String ddd = place[6];
			row.add(doc);
			row.add((pj ? "EMPRESA " : "PESSOA ") + doc);
			if (!pj) {
				row.add("MAE DE PESSOA " + doc);
				row.add(String.format("%d-%02d-%02d", 1950 + n % 50, 1 + n % 12, 1 + n % 28));
			}
			row.addAll(List.of(place[0], String.valueOf(10 + n % 990), n % 3 == 0 ? "SALA " + (1 + n % 20) : "", place[1], place[2], place[3], place[4]));
			if (pj) {
				row.add(String.valueOf(1 + n % 50));
				row.addAll(List.of("FANTASIA " + doc.substring(0, 8), "6201501", String.format("%02d/%02d/%d", 1 + n % 28, 1 + n % 12, 1990 + n % 30),
						"ATIVA", n % 2 == 0 ? "ME" : "EPP", String.valueOf(10000 * (1 + n % 20))));
				while (row.size() < 34) row.add("");
				for (int s = 1; s <= 2; s++) {
					if (Boolean.TRUE.equals(b.get("partners"))) {
						String cpf = cpf(n * 7 + s);
						row.addAll(List.of(cpf, "SOCIO " + s + " DA EMPRESA " + doc, ddd + "9" + digits(n + s * 11, 8), s == 1 ? "Y" : "N",
								ddd + "9" + digits(n + s * 13, 8), "N", "socio" + s + "." + doc + "@example.com", ""));
					} else {
						for (int c = 0; c < 8; c++) row.add("");
					}
				}
			}
			row.addAll(List.of(ddd, "9" + digits(n, 8), ddd, "9" + digits(n + 1, 8), "", "", ddd, "3" + digits(n, 7),
					(pj ? "contato@empresa" : "pessoa") + doc + (pj ? ".com.br" : "@example.com"), (pj ? "financeiro@empresa" + doc + ".com.br" : "pessoa" + doc + ".2@example.com")));
			sb.append(String.join(";", row)).append('\n');
		}
		return sb.toString();
	}

	/** Logradouro, bairro, cidade, UF, CEP, (unused), DDD: real places, picked by the document's digits. */
	private static final String[][] PLACES = {
			{ "PRACA DA SE", "SE", "SAO PAULO", "SP", "01001000", "", "11" },
			{ "AVENIDA RIO BRANCO", "CENTRO", "RIO DE JANEIRO", "RJ", "20040002", "", "21" },
			{ "AVENIDA AFONSO PENA", "CENTRO", "BELO HORIZONTE", "MG", "30130001", "", "31" },
			{ "RUA XV DE NOVEMBRO", "CENTRO", "CURITIBA", "PR", "80020310", "", "41" },
			{ "AVENIDA BORGES DE MEDEIROS", "CENTRO HISTORICO", "PORTO ALEGRE", "RS", "90020025", "", "51" } };

	private static String digits(long seed, int len) {
		String s = String.valueOf(Math.abs(seed * 2654435761L % 1_000_000_000L) + 1_000_000_000L);
		return s.substring(s.length() - len);
	}

	/** A valid CPF (check digits computed) from a seed. */
	private static String cpf(long seed) {
		String base = digits(seed, 9);
		for (int k = 0; k < 2; k++) {
			int sum = 0;
			for (int i = 0; i < base.length(); i++) sum += (base.charAt(i) - '0') * (base.length() + 1 - i);
			int d = 11 - sum % 11;
			base += d >= 10 ? 0 : d;
		}
		return base;
	}

	@SuppressWarnings("unchecked")
	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>DataStone stand-in</title><h1>DataStone stand-in</h1>")
				.append("<p>Webhook: ").append(esc(webhookUrl()));
		if (batches.isEmpty()) sb.append("<p>No batch yet.");
		List<Integer> ids = new ArrayList<>(batches.keySet());
		java.util.Collections.reverse(ids);
		for (Integer id : ids) {
			Map<String, Object> b = batches.get(id);
			sb.append("<h2>Batch ").append(id).append(" · ").append(esc(String.valueOf(b.get("name")))).append("</h2><p>")
					.append(b.get("type")).append(", partners ").append(b.get("partners")).append(", ").append(b.get("created"))
					.append(", status ").append(b.get("status")).append(" · <a href=/files/").append(id).append(".csv>result file</a><p>documents: ")
					.append(String.join(", ", (List<String>) b.get("documents"))).append("<p>webhook: ")
					.append(esc(String.join(" | ", (List<String>) b.get("webhook"))));
		}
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
