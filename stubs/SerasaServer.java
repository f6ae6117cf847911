// stand-in: PORT=8098 ENV=SERASA_URL=http://localhost:8098/spc/remoting/ws/consulta/consultaWebService
/*
 * Stand-in for the credit bureau's SOAP consultation service (SPC "consultaWebService") as
 * serasa/service/SerasaSoupService calls it, written for this project. A credit bureau is not rebuilt: the
 * stand-in keeps the restrictions a tester registers per document and answers each consultation from them.
 *   POST /spc/remoting/ws/consulta/consultaWebService  SOAP 1.1 envelope whose body holds <codigo-produto>
 *        (257 without, 325 with protests), <tipo-consumidor> F|J and <documento-consumidor>; Basic auth.
 *        -> envelope whose Body's first child is <ns2:resultado> with restricao (true when the document has
 *        any registered restriction), consumidor, and the sections SerasaHandler reads: pendencia-financeira,
 *        spc, ccf, ultimo-telefone-informado, and (product 325 only) protesto; a SOAP Fault for an empty document.
 *   POST /restricoes {"documento", "tipo": PENDENCIA|SPC|PROTESTO|CCF|TELEFONE, "valor", "origem", "data"
 *        (yyyy-MM-dd), "telefone" (TELEFONE only)} registers one for a document -> 201 with the stored entry.
 *   DELETE /restricoes?documento=DIGITS clears a document.
 *   stubs/start.sh (or: javac -d DIR stubs/*.java; java -cp DIR SerasaServer) [PORT]      (default 8098)
 * Tester: GET / lists the registered restrictions and the consultations answered, newest first.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SerasaServer {

	private static final List<String> TIPOS = List.of("PENDENCIA", "SPC", "PROTESTO", "CCF", "TELEFONE");
	/** Registered restrictions per document (digits). */
	private static final Map<String, List<Map<String, Object>>> byDocument = new ConcurrentSkipListMap<>();
	/** Consultations answered, oldest first. */
	private static final List<String> consultas = new CopyOnWriteArrayList<>();
	private static final AtomicLong seq = new AtomicLong();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8098;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", SerasaServer::handle);
		server.start();
		System.out.println("Credit bureau (SPC SOAP) stand-in on http://localhost:" + port + "/spc/remoting/ws/consulta/consultaWebService");
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
			String method = ex.getRequestMethod();
			String query = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/spc/remoting/ws/consulta/consultaWebService") && method.equals("POST")) {
				consultar(ex, body);
			} else if (path.equals("/restricoes") && method.equals("POST")) {
				registrar(ex, body);
			} else if (path.equals("/restricoes") && method.equals("DELETE") && query.startsWith("documento=")) {
				byDocument.remove(query.substring(10).replaceAll("\\D", ""));
				ex.sendResponseHeaders(204, -1);
			} else if (path.isEmpty() && method.equals("GET")) {
				page(ex);
			} else if (path.equals("/restricoes") && method.equals("GET")) {
				send(ex, 200, "application/json; charset=UTF-8", Json.write(byDocument));
			} else {
				send(ex, 404, "application/json; charset=UTF-8", Json.write(Map.of("erro", "Rota inexistente: " + method + " " + path)));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Server", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private static void consultar(HttpExchange ex, String body) throws IOException {
		String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
		String produto = tag(body, "codigo-produto");
		String documento = tag(body, "documento-consumidor").replaceAll("\\D", "");
		// Only the presence of the Basic scheme is checked, so any user name and password pass
		// here; the bureau's service rejects credentials it does not know.
		if (!auth.startsWith("Basic ")) {
			send(ex, 401, "text/xml; charset=utf-8", fault("soap:Client", "Usuário não autenticado"));
			return;
		}
		if (documento.isEmpty() || !List.of("257", "323", "325").contains(produto)) {
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client",
					documento.isEmpty() ? "Documento do consumidor não informado" : "Produto inválido: " + produto));
			return;
		}
		boolean comProtesto = produto.equals("325");
		List<Map<String, Object>> itens = byDocument.getOrDefault(documento, List.of());
		boolean restricao = itens.stream().anyMatch(i -> !i.get("tipo").equals("TELEFONE") && (comProtesto || !i.get("tipo").equals("PROTESTO")));
		StringBuilder r = new StringBuilder("<ns2:resultado xmlns:ns2=\"http://webservice.consulta.spcjava.spcbrasil.org/\">");
		// The consumer's name is always "CONSUMIDOR" followed by the document, whereas the bureau
		// answers with the name it holds for that document.
		r.append("<protocolo numero=\"").append(seq.incrementAndGet()).append("\" digito=\"0\"/>")
				.append("<operador codigo=\"1\" nome=\"NEOSALES\"/>")
				.append("<data>").append(LocalDateTime.now().withNano(0)).append("</data>")
				.append("<restricao>").append(restricao).append("</restricao>")
				.append("<consumidor><tipo-consumidor>").append(documento.length() == 11 ? "F" : "J").append("</tipo-consumidor>")
				.append("<documento>").append(documento).append("</documento><nome>CONSUMIDOR ").append(documento).append("</nome></consumidor>");
		section(r, "pendencia-financeira", itens, "PENDENCIA", i -> "<contrato>" + i.get("contrato") + "</contrato><data-ocorrencia>"
				+ i.get("data") + "T00:00:00-03:00</data-ocorrencia><origem>" + xml(i.get("origem")) + "</origem><titulo-ocorrencia>"
				+ "PENDENCIA FINANCEIRA</titulo-ocorrencia><valor-pendencia>" + i.get("valor") + "</valor-pendencia>");
		section(r, "spc", itens, "SPC", i -> "<contrato>" + i.get("contrato") + "</contrato><data-inclusao>" + i.get("data")
				+ "T00:00:00-03:00</data-inclusao><nome-associado>" + xml(i.get("origem")) + "</nome-associado><valor>" + i.get("valor") + "</valor>");
		section(r, "ccf", itens, "CCF", i -> "<quantidade>1</quantidade><ultimo-cheque><dados-bancarios><numero-agencia>0001</numero-agencia>"
				+ "<banco><codigo>1</codigo><nome>" + xml(i.get("origem")) + "</nome></banco></dados-bancarios></ultimo-cheque><data-ultimo-cheque>"
				+ i.get("data") + "T00:00:00-03:00</data-ultimo-cheque><motivo><codigo>12</codigo><descricao>CHEQUE SEM FUNDOS</descricao></motivo>");
		section(r, "ultimo-telefone-informado", itens, "TELEFONE", i -> {
			String t = String.valueOf(i.get("telefone")).replaceAll("\\D", "");
			return "<telefone><numero-ddd>" + (t.length() > 2 ? t.substring(0, 2) : "") + "</numero-ddd><numero>" + (t.length() > 2 ? t.substring(2) : t) + "</numero></telefone>";
		});
		if (comProtesto) {
			section(r, "protesto", itens, "PROTESTO", i -> "<cartorio><nome>" + xml(i.get("origem")) + "</nome><cidade><nome>SAO PAULO</nome>"
					+ "<estado><sigla-uf>SP</sigla-uf></estado></cidade></cartorio><data-protesto>" + i.get("data") + "T00:00:00-03:00</data-protesto><valor>"
					+ i.get("valor") + "</valor>");
		}
		r.append("</ns2:resultado>");
		consultas.add(LocalDateTime.now().withNano(0) + " produto " + produto + " documento " + documento + " restricao " + restricao);
		System.out.println(consultas.get(consultas.size() - 1));
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<S:Body>" + r + "</S:Body></S:Envelope>");
	}

	/** One section with a summary and its details; an empty section is left out, as SerasaHandler allows. */
	private static void section(StringBuilder r, String nome, List<Map<String, Object>> itens, String tipo,
			java.util.function.Function<Map<String, Object>, String> detalhe) {
		List<Map<String, Object>> l = itens.stream().filter(i -> i.get("tipo").equals(tipo)).toList();
		if (l.isEmpty()) return;
		double total = l.stream().mapToDouble(i -> Double.parseDouble(String.valueOf(i.get("valor")))).sum();
		r.append('<').append(nome).append("><resumo><quantidade-total>").append(l.size()).append("</quantidade-total><valor-total>")
				.append(String.format(java.util.Locale.ROOT, "%.2f", total)).append("</valor-total></resumo>");
		for (Map<String, Object> i : l) r.append("<detalhe-").append(nome).append('>').append(detalhe.apply(i)).append("</detalhe-").append(nome).append('>');
		r.append("</").append(nome).append('>');
	}

	private static void registrar(HttpExchange ex, String body) throws IOException {
		Map<String, Object> j;
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> parsed = (Map<String, Object>) Json.parse(body);
			j = parsed;
		} catch (IllegalArgumentException | ClassCastException e) {
			send(ex, 400, "application/json; charset=UTF-8", Json.write(Map.of("erro", "JSON inválido: " + e.getMessage())));
			return;
		}
		String documento = String.valueOf(j.get("documento")).replaceAll("\\D", "");
		String tipo = String.valueOf(j.get("tipo")).toUpperCase();
		if (!(documento.length() == 11 || documento.length() == 14) || !TIPOS.contains(tipo)) {
			send(ex, 400, "application/json; charset=UTF-8", Json.write(Map.of("erro", "documento (11 ou 14 dígitos) e tipo " + TIPOS + " obrigatórios")));
			return;
		}
		Map<String, Object> i = new LinkedHashMap<>();
		i.put("tipo", tipo);
		i.put("contrato", "C" + seq.incrementAndGet());
		i.put("valor", String.format(java.util.Locale.ROOT, "%.2f", j.get("valor") == null ? 100.0 : Double.parseDouble(String.valueOf(j.get("valor")))));
		i.put("origem", j.get("origem") != null ? String.valueOf(j.get("origem")) : tipo.equals("PROTESTO") ? "1 TABELIAO DE PROTESTO" : tipo.equals("CCF") ? "BANCO DO BRASIL" : "CREDOR " + tipo);
		i.put("data", j.get("data") == null ? LocalDate.now().toString() : LocalDate.parse(String.valueOf(j.get("data"))).toString());
		if (tipo.equals("TELEFONE")) i.put("telefone", String.valueOf(j.get("telefone")));
		byDocument.computeIfAbsent(documento, k -> new CopyOnWriteArrayList<>()).add(i);
		send(ex, 201, "application/json; charset=UTF-8", Json.write(i));
	}

	private static String tag(String xml, String name) {
		// The tag is found by a pattern rather than an XML parser. An element that carries
		// attributes, holds a CDATA section or has an escaped character such as &amp; is not read
		// as a SOAP service that parses the envelope as XML would read it.
		Matcher m = Pattern.compile("<(?:\\w+:)?" + Pattern.quote(name) + ">([^<]*)</").matcher(xml);
		return m.find() ? m.group(1).trim() : "";
	}

	private static String xml(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String fault(String code, String msg) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault>"
				+ "<faultcode>" + code.replace("soap:", "S:") + "</faultcode><faultstring>" + xml(msg) + "</faultstring></S:Fault></S:Body></S:Envelope>";
	}

	private static void page(HttpExchange ex) throws IOException {
		StringBuilder sb = new StringBuilder("<!doctype html><meta charset=utf-8><title>Credit bureau stand-in</title><h1>Credit bureau stand-in</h1>")
				.append("<h2>Restrictions</h2>");
		if (byDocument.isEmpty()) sb.append("<p>None registered (every consultation answers restricao=false).");
		byDocument.forEach((d, l) -> {
			sb.append("<h3>").append(d).append("</h3><table border=1 cellpadding=4><tr><th>tipo<th>contrato<th>valor<th>origem<th>data<th>telefone");
			for (Map<String, Object> i : l) {
				sb.append("<tr><td>").append(i.get("tipo")).append("<td>").append(i.get("contrato")).append("<td>").append(i.get("valor"))
						.append("<td>").append(xml(i.get("origem"))).append("<td>").append(i.get("data")).append("<td>").append(i.getOrDefault("telefone", ""));
			}
			sb.append("</table>");
		});
		sb.append("<h2>Consultations</h2><ul>");
		for (int k = consultas.size() - 1; k >= 0; k--) sb.append("<li>").append(consultas.get(k));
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
