/*
 * Every eNotas call goes through the private send helper, which reads the base URL and API key
 * from the environment each time, attaches JSON headers and turns any non-2xx status, transport
 * error or interruption into a BusinessException. The public methods build org.json bodies and
 * read ids from the reply with getId; getLinkNota instead searches the whole reply tree with
 * findLink. Callers need a client id from cadatrarCliente before emitirVenda, which rejects an
 * empty one, and the sale id from emitirVenda feeds cancelarVenda and getLinkNota.
 */
package br.com.quabedex.app.features.cobranca.service;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;

import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Service;

/**
 * Client of the eNotas tax-invoice API: registers clients, issues a sale (which emits the nota
 * fiscal), cancels it and reads the nota's PDF link. Base URL from ENOTAS_URL, API key from
 * ENOTAS_API_KEY.
 */
@Service
public class EnotasService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Fallback used when ENOTAS_URL is unset or blank.
	 */
	private static final String URL_PADRAO = "https://app.enotas.com.br/api";

	private String getBaseUrl() {
		String url = EnvironmentVariables.getValue("ENOTAS_URL");
		if (url == null || url.isBlank())
			url = URL_PADRAO;
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * Registers (or updates) the client and returns its eNotas id.
	 */
	public String cadatrarCliente(String cpfCnpj, String nome, String email, String telefone, String logradouro,
			String numero, String complemento, String bairro, String cidade, String estado, String cep) {
		JSONObject endereco = new JSONObject();
		// nvl sends "" for null arguments, since org.json's put with a null value removes the key
		// instead of sending it.
		endereco.put("logradouro", nvl(logradouro));
		endereco.put("numero", nvl(numero));
		endereco.put("complemento", nvl(complemento));
		endereco.put("bairro", nvl(bairro));
		endereco.put("cidade", nvl(cidade));
		endereco.put("uf", nvl(estado));
		endereco.put("cep", nvl(cep));
		JSONObject cliente = new JSONObject();
		cliente.put("cpfCnpj", nvl(cpfCnpj));
		cliente.put("nome", nvl(nome));
		cliente.put("email", nvl(email));
		cliente.put("telefone", nvl(telefone));
		cliente.put("endereco", endereco);
		// An empty reply reaches here as "{}" from send, so it fails in getId with "não retornou o
		// id" rather than as a parse error.
		JSONObject retorno = new JSONObject(send("POST", "/clientes", cliente.toString()));
		return getId(retorno, "clienteId");
	}

	/**
	 * Registers a sale for the client, which emits its nota fiscal, and returns the sale id.
	 */
	public String emitirVenda(String clienteId, LocalDate data, BigDecimal valor, String descricao) {
		// Checked before any HTTP call, so no request is made for a client that was never
		// registered.
		if (clienteId == null || clienteId.isEmpty())
			throw new BusinessException("Cliente sem cadastro no eNotas");
		JSONObject venda = new JSONObject();
		venda.put("cliente", new JSONObject().put("id", clienteId));
		// ISO_DATE on a LocalDate gives the yyyy-MM-dd form.
		venda.put("data", data.format(DateTimeFormatter.ISO_DATE));
		venda.put("valorTotal", valor);
		venda.put("produto", new JSONObject().put("nome", descricao));
		// The same description fills both the product name and the discriminacao text.
		venda.put("discriminacao", descricao);
		JSONObject retorno = new JSONObject(send("POST", "/vendas", venda.toString()));
		return getId(retorno, "vendaId");
	}

	public void cancelarVenda(String vendaId) {
		// The id goes in the JSON body, not the path; the reply is ignored, but a non-2xx status
		// still throws from send.
		send("POST", "/vendas/cancelar", new JSONObject().put("id", vendaId).toString());
	}

	/**
	 * The nota's PDF link, or "" while the nota is not issued yet. Never null.
	 */
	public String getLinkNota(String vendaId) {
		// The id is URL-encoded because it becomes a path segment.
		JSONObject venda = new JSONObject(send("GET", "/vendas/" + URLEncoder.encode(vendaId, StandardCharsets.UTF_8), null));
		String link = findLink(venda);
		return link == null ? "" : link;
	}

	/**
	 * Depth-first search through objects and arrays for the first non-empty string under a key
	 * equal to linkDownloadPDF, ignoring case, at any depth; when several match, the one returned
	 * depends on keySet iteration order.
	 */
	private String findLink(Object o) {
		if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			for (String key : j.keySet()) {
				Object v = j.get(key);
				// A matching key whose value is empty or not a string is not accepted; the search
				// descends into that value and then goes on with the other keys.
				if (key.equalsIgnoreCase("linkDownloadPDF") && v instanceof String && !((String) v).isEmpty())
					return (String) v;
				String link = findLink(v);
				if (link != null)
					return link;
			}
		} else if (o instanceof JSONArray) {
			for (Object v : (JSONArray) o) {
				String link = findLink(v);
				if (link != null)
					return link;
			}
		}
		return null;
	}

	/**
	 * Prefers "id" over the alternate key; toString turns a numeric id into text, e.g. 42 becomes
	 * "42".
	 */
	private String getId(JSONObject retorno, String alternativo) {
		if (retorno.has("id"))
			return retorno.get("id").toString();
		if (retorno.has(alternativo))
			return retorno.get(alternativo).toString();
		throw new BusinessException("eNotas não retornou o id");
	}

	private String send(String method, String path, String body) {
		try {
			// The 60-second timeout bounds the whole request, separate from the 20-second connect
			// timeout below.
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(getBaseUrl() + path))
					.timeout(Duration.ofSeconds(60))
					.header("Accept", "application/json");
			String apiKey = EnvironmentVariables.getValue("ENOTAS_API_KEY");
			// Without a key the request goes out with no Authorization header; the value is sent
			// after "Basic " exactly as configured.
			if (apiKey != null)
				builder.header("Authorization", "Basic " + apiKey);
			// A null body, as from getLinkNota, sends no body and no Content-Type.
			if (body == null) {
				builder.method(method, HttpRequest.BodyPublishers.noBody());
			} else {
				builder.header("Content-Type", "application/json");
				builder.method(method, HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
			}
			// A new HttpClient is built for each call, so nothing is shared between requests.
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build()
					.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Integer division keeps exactly the 2xx range: 204 / 100 is 2 and passes, 302 / 100
			// is 3 and throws with the reply body in the message.
			if (response.statusCode() / 100 != 2)
				throw new BusinessException("eNotas respondeu " + response.statusCode() + ": " + response.body());
			// A blank reply becomes "{}" so callers can always parse it with new JSONObject.
			return response.body() == null || response.body().isBlank() ? "{}" : response.body();
		} catch (BusinessException e) {
			// Rethrown as-is so the generic catch below does not wrap its own message a second
			// time.
			throw e;
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting, so code up the stack can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new BusinessException("eNotas: " + e.getMessage());
		} catch (Exception e) {
			throw new BusinessException("eNotas: " + e.getMessage());
		}
	}

	private String nvl(String s) {
		return s == null ? "" : s;
	}
}
