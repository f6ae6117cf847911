// stand-in: PORT=8102 ENV=ENOTAS_URL=http://localhost:8102/api ENV=ENOTAS_API_KEY=neosales-enotas-key
/*
 * Stand-in for the eNotas tax-invoice API as cobranca/service/EnotasService calls it, written for this
 * project. Clients and sales are kept in memory; each sale's nota is issued (status "Autorizada") ISSUE_SECONDS
 * (5 s) after the sale, with a link to a small PDF this stand-in writes and serves.
 *   POST /api/clientes {cpfCnpj, nome, email, telefone, endereco{...}} -> 200 {clienteId}; the same cpfCnpj
 *        updates its client and keeps the id.
 *   POST /api/vendas {cliente{id}, data, valorTotal, produto{nome}, discriminacao} -> 200 {vendaId};
 *        400 for an unknown client or a value <= 0.
 *   POST /api/vendas/cancelar {id} -> 200 {id, status: "Cancelada"} (404 for an unknown sale).
 *   GET  /api/vendas/{id} -> {id, cliente, valorTotal, status, notaFiscal{status, numero, linkDownloadPDF}},
 *        linkDownloadPDF "" while the nota is pending, then http://localhost:8102/pdf/{id}.pdf.
 *   GET  /pdf/{id}.pdf -> the nota's PDF.
 * With ENOTAS_API_KEY set, /api/* requires "Authorization: Basic <key>" (401 otherwise).
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR EnotasServer) [PORT]      (default 8102)
 * Tester: GET / lists the clients and sales.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the eNotas client and sale calls from two in-memory maps keyed by id, which are lost
 * when the process stops. A nota is not sent anywhere for authorization; it turns Autorizada by
 * itself once ISSUE_SECONDS have passed and a later request reads the sale or its PDF.
 */
public class EnotasServer {

	private static final int ISSUE_SECONDS = 5;
	private static final Pattern VENDA = Pattern.compile("^/api/vendas/([^/]+)$");
	private static final Pattern PDF = Pattern.compile("^/pdf/([^/]+)\\.pdf$");
	private static final Map<String, Map<String, Object>> clientes = new ConcurrentSkipListMap<>();
	private static final Map<String, Map<String, Object>> vendas = new ConcurrentSkipListMap<>();
	private static final AtomicInteger numero = new AtomicInteger();
	private static int port;
	private static String apiKey;

	public static void main(String[] args) throws IOException {
		port = args.length > 0 ? Integer.parseInt(args[0]) : 8102;
		apiKey = System.getenv("ENOTAS_API_KEY");
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", EnotasServer::handle);
		server.start();
		System.out.println("eNotas stand-in on http://localhost:" + port + "/api" + (apiKey == null || apiKey.isBlank() ? "" : " (API key required)"));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String method = ex.getRequestMethod();
			Matcher venda = VENDA.matcher(path);
			Matcher pdf = PDF.matcher(path);
			if (path.isEmpty() && method.equals("GET")) {
				page(ex);
			} else if (pdf.matches() && method.equals("GET") && vendas.containsKey(pdf.group(1)) && issued(vendas.get(pdf.group(1)))) {
				byte[] b = pdf(vendas.get(pdf.group(1)));
				ex.getResponseHeaders().add("Content-Type", "application/pdf");
				ex.sendResponseHeaders(200, b.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(b);
				}
			} else if (!path.startsWith("/api/")) {
				json(ex, 404, Map.of("mensagem", "Recurso não encontrado: " + path));
			} else if (apiKey != null && !apiKey.isBlank() && !("Basic " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				json(ex, 401, Map.of("mensagem", "Chave de API inválida"));
			} else if (path.equals("/api/clientes") && method.equals("POST")) {
				Map<?, ?> j = body(ex);
				String doc = String.valueOf(j.get("cpfCnpj")).replaceAll("\\D", "");
				if (!(doc.length() == 11 || doc.length() == 14) || String.valueOf(j.get("nome")).isBlank()) {
					json(ex, 400, List.of(Map.of("codigo", "cliente", "mensagem", "cpfCnpj (11 ou 14 dígitos) e nome são obrigatórios")));
					return;
				}
				Map<String, Object> c = clientes.values().stream().filter(x -> x.get("cpfCnpj").equals(doc)).findFirst().orElseGet(LinkedHashMap::new);
				j.forEach((k, v) -> c.put(String.valueOf(k), v));
				c.put("cpfCnpj", doc);
				c.putIfAbsent("id", UUID.randomUUID().toString());
				clientes.put((String) c.get("id"), c);
				json(ex, 200, Map.of("clienteId", c.get("id")));
			} else if (path.equals("/api/vendas") && method.equals("POST")) {
				Map<?, ?> j = body(ex);
				Object cid = j.get("cliente") instanceof Map<?, ?> c ? c.get("id") : null;
				double valor = j.get("valorTotal") instanceof Number n ? n.doubleValue() : 0;
				if (!clientes.containsKey(String.valueOf(cid)) || valor <= 0) {
					json(ex, 400, List.of(Map.of("codigo", "venda", "mensagem", valor <= 0 ? "valorTotal deve ser maior que zero" : "Cliente não encontrado: " + cid)));
					return;
				}
				Map<String, Object> v = new LinkedHashMap<>();
				v.put("id", UUID.randomUUID().toString());
				v.put("cliente", Map.of("id", cid, "nome", clientes.get(String.valueOf(cid)).get("nome")));
				v.put("data", String.valueOf(j.get("data")));
				v.put("valorTotal", valor);
				v.put("discriminacao", String.valueOf(j.get("discriminacao")));
				v.put("criadaEm", LocalDateTime.now().withNano(0).toString());
				v.put("status", "Processando");
				vendas.put((String) v.get("id"), v);
				json(ex, 200, Map.of("vendaId", v.get("id")));
			} else if (path.equals("/api/vendas/cancelar") && method.equals("POST")) {
				Map<String, Object> v = vendas.get(String.valueOf(body(ex).get("id")));
				if (v == null) {
					json(ex, 404, List.of(Map.of("codigo", "venda", "mensagem", "Venda não encontrada")));
					return;
				}
				v.put("status", "Cancelada");
				json(ex, 200, Map.of("id", v.get("id"), "status", "Cancelada"));
			} else if (venda.matches() && method.equals("GET") && vendas.containsKey(venda.group(1))) {
				json(ex, 200, view(vendas.get(venda.group(1))));
			} else {
				json(ex, 404, List.of(Map.of("codigo", "recurso", "mensagem", "Não encontrado: " + method + " " + path)));
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			json(ex, 400, List.of(Map.of("codigo", "json", "mensagem", "JSON inválido: " + e.getMessage())));
		} catch (Exception e) {
			e.printStackTrace();
			json(ex, 500, List.of(Map.of("codigo", "erro", "mensagem", String.valueOf(e))));
		} finally {
			ex.close();
		}
	}

	/** Issues the nota ISSUE_SECONDS after the sale (a number is given the first time this is seen). */
	private static synchronized boolean issued(Map<String, Object> v) {
		// Issuing here depends only on elapsed time and a later read, and no data is checked, so
		// any sale not cancelled first ends Autorizada. An issue by the real service can be
		// refused.
		if (v.get("status").equals("Processando") && LocalDateTime.parse((String) v.get("criadaEm")).plusSeconds(ISSUE_SECONDS).isBefore(LocalDateTime.now())) {
			v.put("status", "Autorizada");
			v.put("numero", numero.incrementAndGet());
		}
		return v.containsKey("numero");
	}

	private static Map<String, Object> view(Map<String, Object> v) {
		boolean ok = issued(v);
		Map<String, Object> out = new LinkedHashMap<>(v);
		Map<String, Object> nf = new LinkedHashMap<>();
		nf.put("status", v.get("status"));
		nf.put("numero", ok ? String.valueOf(v.get("numero")) : "");
		nf.put("linkDownloadPDF", ok ? "http://localhost:" + port + "/pdf/" + v.get("id") + ".pdf" : "");
		out.put("notaFiscal", nf);
		return out;
	}

	/** A one-page PDF 1.4 naming the nota, written by hand (objects, xref table and trailer). */
	private static byte[] pdf(Map<String, Object> v) {
		String text = String.format(java.util.Locale.ROOT, "NOTA FISCAL %s - %s - R$ %.2f - %s", v.get("numero"),
				((Map<?, ?>) v.get("cliente")).get("nome"), (Double) v.get("valorTotal"), v.get("status"));
		text = java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", "")
				.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
		String content = "BT /F1 12 Tf 50 780 Td (" + text + ") Tj 0 -20 Td (" + v.get("discriminacao").toString()
				.replaceAll("[^\\x20-\\x7e]", "").replace("\\", "").replace("(", "").replace(")", "") + ") Tj ET";
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objs.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			write(out, (i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n");
		}
		int start = out.size();
		write(out, xref + "trailer\n<< /Size " + (objs.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		out.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static Map<?, ?> body(HttpExchange ex) throws IOException {
		return (Map<?, ?>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>eNotas stand-in</title><h1>eNotas stand-in</h1>")
				.append("<h2>Clients</h2><table border=1 cellpadding=4><tr><th>id<th>cpfCnpj<th>nome<th>email");
		clientes.values().forEach(c -> sb.append("<tr><td>").append(c.get("id")).append("<td>").append(c.get("cpfCnpj")).append("<td>")
				.append(esc(String.valueOf(c.get("nome")))).append("<td>").append(esc(String.valueOf(c.get("email")))));
		sb.append("</table><h2>Sales</h2><table border=1 cellpadding=4><tr><th>id<th>when<th>client<th>value<th>status<th>PDF");
		vendas.values().forEach(v -> {
			Map<?, ?> nf = (Map<?, ?>) view(v).get("notaFiscal");
			sb.append("<tr><td>").append(v.get("id")).append("<td>").append(v.get("criadaEm")).append("<td>")
					.append(esc(String.valueOf(((Map<?, ?>) v.get("cliente")).get("nome")))).append("<td>").append(v.get("valorTotal"))
					.append("<td>").append(v.get("status")).append("<td>")
					.append(nf.get("linkDownloadPDF").toString().isEmpty() ? "" : "<a href=\"" + nf.get("linkDownloadPDF") + "\">PDF</a>");
		});
		send(ex, 200, "text/html; charset=UTF-8", sb.append("</table>").toString());
	}

	private static void json(HttpExchange ex, int status, Object o) throws IOException {
		send(ex, status, "application/json; charset=utf-8", Json.write(o));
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
