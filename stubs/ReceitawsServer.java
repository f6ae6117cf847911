// stand-in: PORT=8099 ENV=RECEITAWS_URL=http://localhost:8099/v1
/*
 * Stand-in for the ReceitaWS company register as receitafederal/service/ReceitawsService calls it, written
 * for this project. A company register is not rebuilt: a valid CNPJ (check digits) that no tester registered
 * gets a plausible record derived from its digits (name "EMPRESA <cnpj>", a real address, one activity and
 * one partner), kept so later lookups answer the same; a tester may register or change a record.
 *   GET  /v1/cnpj/{cnpj}[/days/N]  -> 200 {"status": "OK", "cnpj": "11.222.333/0001-81", "nome", "fantasia",
 *        "logradouro", "numero", "complemento", "bairro", "municipio", "uf", "cep", "telefone", "email",
 *        "situacao", "data_situacao", "tipo", "natureza_juridica", "porte", "abertura", "capital_social",
 *        "simples", "simei", "atividade_principal", "atividades_secundarias", "qsa", "ultima_atualizacao"}
 *        or 200 {"status": "ERROR", "message": "CNPJ inválido"} for a malformed CNPJ, as the provider answers.
 *   POST /v1/cnpj/{cnpj}  JSON with any of those fields -> stores them over the record (tester); e.g.
 *        {"status": "ERROR", "message": "CNPJ rejeitado pela Receita Federal"} makes the CNPJ unknown to the register.
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR ReceitawsServer) [PORT]      (default 8099)
 * Tester: GET / lists the records kept and the lookups answered.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReceitawsServer {

	private static final Pattern CNPJ = Pattern.compile("^/v1/cnpj/([^/]+)(?:/days/\\d+)?$");
	private static final Map<String, Map<String, Object>> records = new ConcurrentSkipListMap<>();
	private static final List<String> lookups = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", ReceitawsServer::handle);
		server.start();
		System.out.println("ReceitaWS stand-in on http://localhost:" + port + "/v1");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String method = ex.getRequestMethod();
			Matcher m = CNPJ.matcher(path);
			if (path.isEmpty() && method.equals("GET")) {
				page(ex);
			} else if (m.matches()) {
				String cnpj = m.group(1).replaceAll("\\D", "");
				if (!valid(cnpj)) {
					lookups.add(LocalDateTime.now().withNano(0) + " " + m.group(1) + ": CNPJ inválido");
					send(ex, 200, Json.write(Map.of("status", "ERROR", "message", "CNPJ inválido")));
					return;
				}
				Map<String, Object> rec = records.computeIfAbsent(cnpj, ReceitawsServer::derive);
				if (method.equals("POST")) {
					Object body = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					if (!(body instanceof Map<?, ?> j)) {
						send(ex, 400, Json.write(Map.of("status", "ERROR", "message", "JSON object expected")));
						return;
					}
					j.forEach((k, v) -> rec.put(String.valueOf(k), v));
					rec.put("cnpj", format(cnpj));
				}
				rec.put("ultima_atualizacao", LocalDateTime.now().withNano(0) + ".000Z");
				lookups.add(LocalDateTime.now().withNano(0) + " " + method + " " + cnpj + ": " + rec.get("nome"));
				send(ex, 200, Json.write(rec));
			} else {
				send(ex, 404, Json.write(Map.of("status", "ERROR", "message", "Not found: " + method + " " + path)));
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, Json.write(Map.of("status", "ERROR", "message", "JSON inválido: " + e.getMessage())));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, Json.write(Map.of("status", "ERROR", "message", String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	static boolean valid(String c) {
		if (!c.matches("\\d{14}") || c.chars().distinct().count() == 1) return false;
		for (int k = 12; k <= 13; k++) {
			int sum = 0;
			for (int i = 0; i < k; i++) sum += (c.charAt(i) - '0') * ((k - i - 1) % 8 + 2);
			int d = sum % 11 < 2 ? 0 : 11 - sum % 11;
			if (d != c.charAt(k) - '0') return false;
		}
		return true;
	}

	private static String format(String c) {
		return c.substring(0, 2) + "." + c.substring(2, 5) + "." + c.substring(5, 8) + "/" + c.substring(8, 12) + "-" + c.substring(12);
	}

	/** Logradouro, bairro, municipio, UF, CEP, DDD: real places, picked by the CNPJ's digits. */
	private static final String[][] PLACES = {
			{ "PRACA DA SE", "SE", "SAO PAULO", "SP", "01.001-000", "11" },
			{ "AV RIO BRANCO", "CENTRO", "RIO DE JANEIRO", "RJ", "20.040-002", "21" },
			{ "AV AFONSO PENA", "CENTRO", "BELO HORIZONTE", "MG", "30.130-001", "31" },
			{ "R XV DE NOVEMBRO", "CENTRO", "CURITIBA", "PR", "80.020-310", "41" },
			{ "AV BORGES DE MEDEIROS", "CENTRO HISTORICO", "PORTO ALEGRE", "RS", "90.020-025", "51" } };

	private static Map<String, Object> derive(String cnpj) {
		long n = Long.parseLong(cnpj.substring(0, 8));
		String[] p = PLACES[(int) (n % PLACES.length)];
		DateTimeFormatter br = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		LocalDate abertura = LocalDate.of(1990 + (int) (n % 30), 1 + (int) (n % 12), 1 + (int) (n % 28));
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("status", "OK");
		r.put("cnpj", format(cnpj));
		r.put("tipo", cnpj.startsWith("0001", 8) ? "MATRIZ" : "FILIAL");
		r.put("porte", n % 2 == 0 ? "MICRO EMPRESA" : "EMPRESA DE PEQUENO PORTE");
		r.put("nome", "EMPRESA " + cnpj);
		r.put("fantasia", "FANTASIA " + cnpj.substring(0, 8));
		r.put("abertura", abertura.format(br));
		r.put("atividade_principal", List.of(Map.of("code", "62.01-5-01", "text", "Desenvolvimento de programas de computador sob encomenda")));
		r.put("atividades_secundarias", List.of(Map.of("code", "62.04-0-00", "text", "Consultoria em tecnologia da informação")));
		r.put("natureza_juridica", "206-2 - Sociedade Empresária Limitada");
		r.put("logradouro", p[0]);
		r.put("numero", String.valueOf(10 + n % 990));
		r.put("complemento", n % 3 == 0 ? "SALA " + (1 + n % 20) : "");
		r.put("cep", p[4]);
		r.put("bairro", p[1]);
		r.put("municipio", p[2]);
		r.put("uf", p[3]);
		r.put("email", "contato@empresa" + cnpj + ".com.br");
		r.put("telefone", "(" + p[5] + ") 3" + String.format("%03d", n % 1000) + "-" + cnpj.substring(8, 12));
		r.put("efr", "");
		r.put("situacao", "ATIVA");
		r.put("data_situacao", abertura.format(br));
		r.put("motivo_situacao", "");
		r.put("situacao_especial", "");
		r.put("data_situacao_especial", "");
		r.put("capital_social", String.format(java.util.Locale.ROOT, "%.2f", 10000.0 * (1 + n % 20)));
		r.put("qsa", List.of(Map.of("nome", "SOCIO DA EMPRESA " + cnpj, "qual", "49-Sócio-Administrador")));
		r.put("simples", Map.of("optante", n % 2 == 0, "data_opcao", abertura.toString(), "data_exclusao", "", "ultima_atualizacao", ""));
		r.put("simei", Map.of("optante", false, "data_opcao", "", "data_exclusao", "", "ultima_atualizacao", ""));
		r.put("billing", Map.of("free", true, "database", true));
		return java.util.Collections.synchronizedMap(r);
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>ReceitaWS stand-in</title><h1>ReceitaWS stand-in</h1>")
				.append("<h2>Records</h2><table border=1 cellpadding=4><tr><th>cnpj<th>nome<th>municipio/uf<th>situacao");
		records.forEach((c, r) -> sb.append("<tr><td><a href=/v1/cnpj/").append(c).append('>').append(r.get("cnpj")).append("</a><td>")
				.append(esc(String.valueOf(r.get("nome")))).append("<td>").append(r.get("municipio")).append('/').append(r.get("uf"))
				.append("<td>").append(r.get("situacao")));
		sb.append("</table><h2>Lookups</h2><ul>");
		for (int k = lookups.size() - 1; k >= 0; k--) sb.append("<li>").append(esc(lookups.get(k)));
		send(ex, 200, "text/html; charset=UTF-8", sb.append("</ul>").toString());
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		send(ex, status, "application/json; charset=UTF-8", json);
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
