package br.com.quabedex.app.features.waha.service;

import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;

/**
 * ExternalConnection preset for the WAHA server: base URL from WAHA_URL and the X-Api-Key header from
 * WAHA_API_KEY (kept across calls).
 */
public class WahaConnection {

	private static final String URL_PADRAO = "http://localhost:3000";

	private WahaConnection() {
	}

	public static String getBaseUrl() {
		String url = EnvironmentVariables.getValue("WAHA_URL");
		return url == null || url.isEmpty() ? URL_PADRAO : url;
	}

	public static ExternalConnection getConnection() {
		ExternalConnection conexao = new ExternalConnection().setBaseUrl(getBaseUrl());
		String apiKey = EnvironmentVariables.getValue("WAHA_API_KEY");
		if (apiKey != null && !apiKey.isEmpty()) {
			conexao.addHeaderDefault("X-Api-Key", apiKey);
		}
		return conexao;
	}

}
