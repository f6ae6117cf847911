package br.com.quabedex.app.features.datastone.service;

import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;
import br.com.quabedex.integreation.conexaoExterna.method.Request;

import java.io.Serializable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Asks the DataStone enrichment API for one batch of CPFs or CNPJs and returns the remote batch id.
 * The result arrives later through DataStoneWebhook and is read by DataStoneProcessaService.
 */
@Service
public class DataStoneSolicitaService implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String URL_PADRAO = "https://api.datastone.com.br/v1";

	@Autowired
	private ConfigurationsService configurationsService;

	public Integer solicitarCnpj(String nome, Set<String> cnpjs, boolean socios) throws Exception {
		return solicitar(nome, cnpjs, true, socios);
	}

	public Integer solicitarCpf(String nome, Set<String> cpfs) throws Exception {
		return solicitar(nome, cpfs, false, false);
	}

	/**
	 * POSTs {name, type (cnpj|cpf), partners, documents[]} to {DATASTONE_URL}/enrichment/ and reads
	 * the "id" of the created batch. Throws when the call fails or no id comes back.
	 */
	public Integer solicitar(String nome, Set<String> documentos, boolean isCnpj, Boolean socios) throws Exception {
		if (documentos == null || documentos.isEmpty()) {
			throw new Exception("Nenhum documento para enriquecer");
		}

		JSONObject corpo = new JSONObject();
		corpo.put("name", nome);
		corpo.put("type", isCnpj ? "cnpj" : "cpf");
		corpo.put("partners", isCnpj && Boolean.TRUE.equals(socios));
		corpo.put("documents", new JSONArray(documentos));

		String token = configurationsService.get(ConfigurationEnum.TOKEN_DATA_STONE).getValor();
		ExternalConnection conexao = new ExternalConnection();
		conexao.addHeader("AUTHORIZATION", "Token " + token);
		Request retorno = conexao.setJsonParameters(corpo).executePost(getUrl() + "/enrichment/");

		if (retorno.getHttpStatus() < 200 || retorno.getHttpStatus() > 299) {
			throw new Exception("DataStone recusou a solicitação: HTTP " + retorno.getHttpStatus());
		}

		JSONObject json = retorno.toJsonObject();
		if (!json.has("id")) {
			throw new Exception("DataStone não retornou o id da solicitação: " + json);
		}
		return Integer.valueOf(json.get("id").toString());
	}

	private String getUrl() {
		String url = EnvironmentVariables.getValue("DATASTONE_URL");
		if (url == null || url.isBlank()) {
			url = URL_PADRAO;
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
