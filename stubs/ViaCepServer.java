// stand-in: PORT=8100 ENV=VIACEP_URL=http://localhost:8100
/*
 * Stand-in for ViaCEP as cep/service/CepService calls it (findByCep, atualizaIbge), written for this project.
 * It answers from a small table of addresses it keeps, seeded with a few real CEPs; a tester adds more.
 *   GET  /ws/{cep}/json/ -> 200 {"cep": "01001-000", "logradouro", "complemento", "unidade", "bairro",
 *        "localidade", "uf", "estado", "regiao", "ibge", "gia", "ddd", "siafi"} for a known CEP,
 *        200 {"erro": true} for an unknown one, 400 (HTML, as ViaCEP) when the CEP is not 8 digits.
 *   POST /ws  {"cep", "logradouro", "bairro", "localidade", "uf", ...} adds or replaces an address -> 201.
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR ViaCepServer) [PORT]      (default 8100)
 * Tester: GET / lists the table and the lookups answered.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViaCepServer {

	/**
	 * Only the JSON form of the single-CEP lookup matches this pattern. ViaCEP also answers
	 * /ws/{cep}/xml/ and other formats, and it offers a search by UF, city and street. All of
	 * these get the 404 branch in this stub.
	 */
	private static final Pattern LOOKUP = Pattern.compile("^/ws/([^/]*)/json$");
	private static final String[] FIELDS = { "cep", "logradouro", "complemento", "unidade", "bairro", "localidade", "uf", "estado",
			"regiao", "ibge", "gia", "ddd", "siafi" };
	/** Addresses by CEP (8 digits). */
	private static final Map<String, Map<String, Object>> table = new ConcurrentSkipListMap<>();
	private static final List<String> lookups = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8100;
		put("01001-000", "Praça da Sé", "lado ímpar", "Sé", "São Paulo", "SP", "São Paulo", "Sudeste", "3550308", "1004", "11", "7107");
		put("01310-100", "Avenida Paulista", "de 612 a 1510 - lado par", "Bela Vista", "São Paulo", "SP", "São Paulo", "Sudeste", "3550308", "1004", "11", "7107");
		put("20040-002", "Avenida Rio Branco", "de 1 a 89 - lado ímpar", "Centro", "Rio de Janeiro", "RJ", "Rio de Janeiro", "Sudeste", "3304557", "", "21", "6001");
		put("30130-001", "Avenida Afonso Pena", "de 1 a 1009 - lado ímpar", "Centro", "Belo Horizonte", "MG", "Minas Gerais", "Sudeste", "3106200", "", "31", "4123");
		put("70040-010", "Esplanada dos Ministérios", "", "Zona Cívico-Administrativa", "Brasília", "DF", "Distrito Federal", "Centro-Oeste", "5300108", "", "61", "9701");
		put("80020-310", "Rua XV de Novembro", "até 299/300", "Centro", "Curitiba", "PR", "Paraná", "Sul", "4106902", "", "41", "7535");
		put("90020-025", "Avenida Borges de Medeiros", "até 599/600", "Centro Histórico", "Porto Alegre", "RS", "Rio Grande do Sul", "Sul", "4314902", "", "51", "8801");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", ViaCepServer::handle);
		server.start();
		System.out.println("ViaCEP stand-in on http://localhost:" + port + " with " + table.size() + " CEPs");
	}

	private static void put(String... v) {
		Map<String, Object> a = new LinkedHashMap<>();
		for (int i = 0; i < FIELDS.length; i++) a.put(FIELDS[i], i == 3 ? "" : v[i < 3 ? i : i - 1]);
		table.put(v[0].replaceAll("\\D", ""), a);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String method = ex.getRequestMethod();
			Matcher m = LOOKUP.matcher(path);
			if (path.isEmpty() && method.equals("GET")) {
				page(ex);
			} else if (m.matches() && method.equals("GET")) {
				String cep = m.group(1).replaceAll("[-.\\s]", "");
				if (!cep.matches("\\d{8}")) {
					lookups.add(LocalDateTime.now().withNano(0) + " " + m.group(1) + ": 400");
					send(ex, 400, "text/html; charset=UTF-8", "<!doctype html><h3>ViaCEP Bad Request (400)</h3><h4>Verifique a sua URL (Bad Request)</h4>");
					return;
				}
				Map<String, Object> a = table.get(cep);
				lookups.add(LocalDateTime.now().withNano(0) + " " + cep + ": " + (a == null ? "erro" : a.get("localidade") + "/" + a.get("uf")));
				send(ex, 200, "application/json; charset=utf-8", a == null ? "{\n  \"erro\": true\n}" : Json.write(a));
			} else if (path.equals("/ws") && method.equals("POST")) {
				Object body = Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String cep = body instanceof Map<?, ?> j ? String.valueOf(j.get("cep")).replaceAll("\\D", "") : "";
				if (!cep.matches("\\d{8}") || !(body instanceof Map<?, ?> j) || j.get("localidade") == null || j.get("uf") == null) {
					send(ex, 400, "application/json; charset=utf-8", Json.write(Map.of("erro", "cep (8 dígitos), localidade e uf obrigatórios")));
					return;
				}
				Map<String, Object> a = new LinkedHashMap<>();
				for (String f : FIELDS) a.put(f, j.get(f) == null ? "" : String.valueOf(j.get(f)));
				a.put("cep", cep.substring(0, 5) + "-" + cep.substring(5));
				table.put(cep, a);
				send(ex, 201, "application/json; charset=utf-8", Json.write(a));
			} else {
				send(ex, 404, "application/json; charset=utf-8", Json.write(Map.of("erro", "Rota inexistente: " + method + " " + path)));
			}
		} catch (IllegalArgumentException e) {
			send(ex, 400, "application/json; charset=utf-8", Json.write(Map.of("erro", "JSON inválido: " + e.getMessage())));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8", Json.write(Map.of("erro", String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>ViaCEP stand-in</title><h1>ViaCEP stand-in</h1>")
				.append("<h2>CEPs</h2><table border=1 cellpadding=4><tr><th>cep<th>logradouro<th>bairro<th>localidade/uf<th>ibge");
		table.values().forEach(a -> sb.append("<tr><td>").append(a.get("cep")).append("<td>").append(a.get("logradouro")).append("<td>")
				.append(a.get("bairro")).append("<td>").append(a.get("localidade")).append('/').append(a.get("uf")).append("<td>").append(a.get("ibge")));
		sb.append("</table><h2>Lookups</h2><ul>");
		for (int k = lookups.size() - 1; k >= 0; k--) sb.append("<li>").append(lookups.get(k));
		send(ex, 200, "text/html; charset=UTF-8", sb.append("</ul>").toString());
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}
}
