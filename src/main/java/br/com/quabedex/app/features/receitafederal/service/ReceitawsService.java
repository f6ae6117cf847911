/*
 * Looks up a company by CNPJ over HTTP and turns the JSON reply into a new, unsaved Mailing.
 * sincronizar builds and sends the request and sorts each reply into one of three outcomes: a
 * Mailing, null when the service cannot be reached or answers unusably, or a BusinessException
 * when the CNPJ is rejected. toMailing then copies the flat fields and calls setContatos,
 * setAtividades (once for the main activity array and once for the secondary one) and setSocios to
 * fill the child sets. The small converters turn blank or unparseable values into defaults instead
 * of failing. Building the activities also saves any CNAE code not yet stored, so a lookup can
 * write to the database even though the Mailing itself is never saved here.
 */
package br.com.quabedex.app.features.receitafederal.service;

import br.com.quabedex.app.features.cnae.model.Cnae;
import br.com.quabedex.app.features.cnae.repository.CnaeRepository;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.model.MailingAtividade;
import br.com.quabedex.app.features.mailing.model.MailingContato;
import br.com.quabedex.app.features.mailing.model.MailingSocio;
import br.com.quabedex.app.features.mailing.model.MailingSocioTipoEnum;
import br.com.quabedex.app.features.mailing.model.MailingTipoContatoEnum;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Company-register lookup by CNPJ (ReceitaWS API). Base URL from RECEITAWS_URL, optional token from
 * RECEITAWS_TOKEN. Builds a transient Mailing with its activities, contacts and partners.
 */
@Service
public class ReceitawsService implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Used by getBaseUrl when RECEITAWS_URL is unset or blank.
	 */
	private static final String URL_PADRAO = "https://receitaws.com.br/v1";

	private final Logger logger = LoggerFactory.getLogger(ReceitawsService.class);

	/**
	 * Used only in setAtividades, to reuse a stored Cnae or save a new one.
	 */
	@Autowired
	private CnaeRepository cnaeRepository;

	/**
	 * Returns the company's data as a new, unsaved Mailing (address fields never null, child sets
	 * never null), or null when the register cannot be reached. A CNPJ the register rejects throws
	 * BusinessException. With jaExiste and a token, fresh data (not the register's cache) is asked
	 * for, since the record is being updated.
	 */
	public Mailing sincronizar(String cnpj, boolean jaExiste) {
		// documento is used both as the path segment and as the fallback cpfCnpj in toMailing when
		// the reply has no usable cnpj.
		String documento = StringUtil.numbersOnly(cnpj);
		String token = EnvironmentVariables.getValue("RECEITAWS_TOKEN");
		String url = getBaseUrl() + "/cnpj/" + documento;
		// Without a token the "/days/0" suffix is never sent, even when jaExiste is true.
		if (jaExiste && token != null && !token.isBlank())
			url = url + "/days/0";
		HttpResponse<String> response;
		try {
			// The whole exchange may take up to 30 seconds, and connecting may take up to 15
			// seconds.
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
					.header("Accept", "application/json").GET();
			if (token != null && !token.isBlank())
				builder.header("Authorization", "Bearer " + token);
			// A new client is built on each call; Redirect.NORMAL follows redirects except from
			// HTTPS to HTTP.
			response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
					.followRedirects(HttpClient.Redirect.NORMAL).build()
					.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (IOException e) {
			logger.error("ReceitaWS fora do ar: " + e.getMessage());
			return null;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the calling thread can still see that it was
			// interrupted.
			Thread.currentThread().interrupt();
			return null;
		}
		// Rate limiting (429) and server errors are handled like a network failure, returning null
		// rather than treating the CNPJ as invalid.
		if (response.statusCode() == 429 || response.statusCode() >= 500) {
			logger.error("ReceitaWS indisponivel: HTTP " + response.statusCode());
			return null;
		}
		JSONObject json;
		try {
			json = new JSONObject(response.body());
		} catch (Exception e) {
			logger.error("ReceitaWS resposta invalida: HTTP " + response.statusCode());
			return null;
		}
		// A missing status counts as "OK", so success needs the status to be absent or "OK" and
		// HTTP below 400; for example, HTTP 404 with status "OK" still throws, with the reply's
		// message or the default text.
		if (!"OK".equalsIgnoreCase(json.optString("status", "OK")) || response.statusCode() >= 400)
			throw new BusinessException(json.optString("message", "CNPJ não encontrado na Receita Federal"));
		return toMailing(documento, json);
	}

	private Mailing toMailing(String documento, JSONObject json) {
		Mailing m = new Mailing();
		// The CNPJ from the reply is preferred; an absent or digit-free value falls back to the
		// requested documento.
		String cnpj = StringUtil.numbersOnly(json.optString("cnpj", ""));
		m.setCpfCnpj(cnpj.isEmpty() ? documento : cnpj);
		m.setNome(json.optString("nome", ""));
		m.setNomeFantasia(json.optString("fantasia", ""));
		m.setLogradouro(json.optString("logradouro", ""));
		m.setNumero(json.optString("numero", ""));
		m.setComplemento(json.optString("complemento", ""));
		m.setBairro(json.optString("bairro", ""));
		m.setCidade(json.optString("municipio", ""));
		m.setEstado(json.optString("uf", ""));
		m.setCep(StringUtil.numbersOnly(json.optString("cep", "")));
		m.setSituacao(json.optString("situacao", ""));
		m.setDataSituacao(toDate(json.optString("data_situacao", "")));
		m.setMatrizFilial(json.optString("tipo", ""));
		m.setNaturezaJuridica(json.optString("natureza_juridica", ""));
		m.setPorte(toPorte(json.optString("porte", "")));
		m.setDataAbertura(toDate(json.optString("abertura", "")));
		m.setCapitalSocial(toBigDecimal(json.optString("capital_social", "")));
		JSONObject simples = json.optJSONObject("simples");
		// A missing simples object gives "N" and a null option date; setOpcaoMei follows the same
		// rule for simei.
		m.setOpcaoSimples(simples != null && simples.optBoolean("optante", false) ? "S" : "N");
		m.setDataOpcaoSimples(simples == null ? null : toDate(simples.optString("data_opcao", "")));
		JSONObject simei = json.optJSONObject("simei");
		m.setOpcaoMei(simei != null && simei.optBoolean("optante", false) ? "S" : "N");
		m.setDataHoraAtualizacao(LocalDateTime.now());

		setContatos(m, json);
		setAtividades(m, json.optJSONArray("atividade_principal"), true);
		setAtividades(m, json.optJSONArray("atividades_secundarias"), false);
		setSocios(m, json.optJSONArray("qsa"));
		return m;
	}

	private void setContatos(Mailing m, JSONObject json) {
		// The telefone field may hold several numbers separated by "/"; any part with fewer than
		// 10 digits is skipped.
		for (String tel : json.optString("telefone", "").split("/")) {
			String numero = StringUtil.numbersOnly(tel);
			if (numero.length() < 10)
				continue;
			// Only the first valid number sets the DDD, from its first two digits, so a number
			// such as 1133334444 gives 11.
			if (m.getDdd() == null)
				m.setDdd(Integer.valueOf(numero.substring(0, 2)));
			m.getContatos().add(new MailingContato(m, MailingTipoContatoEnum.TELEFONE, numero));
		}
		// The email is trimmed and lowercased; a blank email adds no contact.
		String email = json.optString("email", "").trim().toLowerCase();
		if (!email.isEmpty())
			m.getContatos().add(new MailingContato(m, MailingTipoContatoEnum.EMAIL, email));
	}

	private void setAtividades(Mailing m, JSONArray arr, boolean principal) {
		if (arr == null)
			return;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject a = arr.optJSONObject(i);
			if (a == null)
				continue;
			String codigo = StringUtil.numbersOnly(a.optString("code", ""));
			// Codes that are empty or made only of zeros, such as "0000000", are skipped.
			if (codigo.isEmpty() || codigo.matches("0+"))
				continue;
			// A stored Cnae is reused as it is, and its description is not refreshed; an unknown
			// code is saved at once with the reply's text as its description.
			Cnae cnae = cnaeRepository.findById(codigo).orElse(null);
			if (cnae == null) {
				cnae = new Cnae();
				cnae.setCodigo(codigo);
				cnae.setDescricao(a.optString("text", ""));
				cnae = cnaeRepository.save(cnae);
			}
			MailingAtividade ma = new MailingAtividade();
			ma.setMailing(m);
			ma.setCnae(cnae);
			ma.setPrincipal(principal);
			m.getAtividades().add(ma);
		}
	}

	private void setSocios(Mailing m, JSONArray arr) {
		if (arr == null)
			return;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject q = arr.optJSONObject(i);
			if (q == null)
				continue;
			MailingSocio ms = new MailingSocio();
			ms.setMailing(m);
			ms.setNome(q.optString("nome", ""));
			String pais = q.optString("pais_origem", "");
			ms.setNomePais(pais);
			ms.setNomeRepLegal(q.optString("nome_rep_legal", ""));
			// Partners with no country or with BRASIL become FISICA, and every other country
			// becomes EXTRANGEIRO.
			ms.setTipo(pais.isEmpty() || pais.equalsIgnoreCase("BRASIL") ? MailingSocioTipoEnum.FISICA
					: MailingSocioTipoEnum.EXTRANGEIRO);
			m.getSocios().add(ms);
		}
	}

	/**
	 * The checks run in order, so "MICRO EMPRESA" gives ME and "EMPRESA DE PEQUENO PORTE" gives
	 * EPP; an empty or unrecognized value gives NI.
	 */
	private String toPorte(String porte) {
		String p = porte.toUpperCase();
		if (p.contains("MICRO") || p.equals("ME"))
			return "ME";
		if (p.contains("PEQUENO") || p.equals("EPP"))
			return "EPP";
		if (p.contains("DEMAIS"))
			return "DEMAIS";
		return "NI";
	}

	private LocalDate toDate(String valor) {
		if (valor == null || valor.isBlank())
			return null;
		// dd/MM/yyyy is tried first, then yyyy-MM-dd; a value matching neither gives null.
		for (String padrao : new String[] { "dd/MM/yyyy", "yyyy-MM-dd" }) {
			try {
				return LocalDate.parse(valor.trim(), DateTimeFormatter.ofPattern(padrao));
			} catch (Exception e) {
				// tenta o proximo formato
			}
		}
		return null;
	}

	private BigDecimal toBigDecimal(String valor) {
		try {
			// Any unparseable text gives ZERO; for example, "1.000,00" fails because BigDecimal
			// does not accept a comma decimal.
			return new BigDecimal(valor.trim());
		} catch (Exception e) {
			return BigDecimal.ZERO;
		}
	}

	private String getBaseUrl() {
		String url = EnvironmentVariables.getValue("RECEITAWS_URL");
		if (url == null || url.isBlank())
			url = URL_PADRAO;
		// A single trailing "/" is dropped so that appending "/cnpj/" does not create a double
		// slash.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
