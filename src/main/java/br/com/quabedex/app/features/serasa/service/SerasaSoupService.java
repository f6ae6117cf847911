/*
 * Builds and sends the SOAP query to the credit service and returns the reply converted from XML
 * to JSON. The protest flag picks one of the product codes. The document's length picks the person
 * type, and the request carries a Basic Authorization header. The selected product code is also
 * kept in a field, so this singleton bean holds mutable state shared by all callers.
 */
package br.com.quabedex.app.features.serasa.service;

import br.com.quabedex.commons.enviroment.EnvironmentVariables;
import br.com.quabedex.integreation.soap.Soap;
import br.com.quabedex.integreation.soap.SoapExecutor;

import java.io.Serializable;
import java.net.MalformedURLException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.springframework.stereotype.Service;

@Service
public class SerasaSoupService implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Written by setProdutoSelecionado on each execute and read by the no-argument overloads. It
	 * is shared across concurrent requests.
	 */
	private String codigoProdutoSelectionado;
	private String cpfCnpj;


	public final static String SPC_MIX_TOP = "257";
	public final static String SPC_MIX_MAIS = "323";
	public final static String NOVO_SPC_MAXI = "325";

	/**
	 * Read once when the class loads. The SERASA_URL environment value wins over the built-in
	 * default.
	 */
	private final static String URL_WS = EnvironmentVariables.getValue("SERASA_URL") != null ? EnvironmentVariables.getValue("SERASA_URL") : "https://servicos.spc.org.br/spc/remoting/ws/consulta/consultaWebService?wsdl";

	public JSONObject execute(String cpfCnpj, boolean comProtesto) throws Exception {
		String codigoProduto = setProdutoSelecionado(comProtesto);
		
		try {
			String soapReturn = executaChamadaSoap(codigoProduto, cpfCnpj);
			// XML.toJSONObject keeps the namespace prefixes in the keys, which is why callers look
			// up "ns2:resultado".
			return XML.toJSONObject(soapReturn);
		} catch (MalformedURLException | JSONException e) {
			return new JSONObject();
		}
	}

	private String executaChamadaSoap() throws Exception {
		return executaChamadaSoap(codigoProdutoSelectionado, cpfCnpj);
	}

	private String executaChamadaSoap(String codigoProduto, String documento) throws Exception {
		SoapExecutor executor = new Soap(URL_WS)
									  	.setCorpoMensagemSoap(getSoapBady(codigoProduto, documento))
									  	.addUrlCabecalho("xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"")
									  	.addUrlCabecalho("xmlns:web=\"http://webservice.consulta.spcjava.spcbrasil.org/\"")
									  	.addHeaders("Content-Type", "text/xml; charset=utf-8")
									  	.addHeaders("Authorization", getAutorization())
									  	.execute();
		
		return executor.getStringRetornoRequisicao();

	}

	private String getSoapBady() {
		return getSoapBady(codigoProdutoSelectionado, cpfCnpj);
	}

	/**
	 * Produces only the <web:filtro> element. The envelope namespaces are added as header URLs in
	 * executaChamadaSoap.
	 */
	private String getSoapBady(String codigoProduto, String documento) {
		return new StringBuilder()
						.append("<web:filtro>")
						.append("<codigo-produto>").append(codigoProduto).append("</codigo-produto>")
						.append("<tipo-consumidor>").append(getTipoPessoa(documento)).append("</tipo-consumidor>")
						.append("<documento-consumidor>").append(escapeXml(documento)).append("</documento-consumidor>") 
						.append("<utiliza-CMC7>false</utiliza-CMC7>")
					.append("</web:filtro>").toString();
	}

	// Keeps the document value from altering the SOAP body structure
	private String escapeXml(String valor) {
		if (valor == null)
			return null;
		return valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	
	public String getProdutoSelecionado(Boolean comProtesto) {
		return setProdutoSelecionado(comProtesto);
	}

	/**
	 * Returns the code and also records it in codigoProdutoSelectionado. A true flag gives
	 * NOVO_SPC_MAXI, and false gives SPC_MIX_TOP.
	 */
	public String setProdutoSelecionado(Boolean comProtesto) {
		if (comProtesto) {
			codigoProdutoSelectionado = NOVO_SPC_MAXI;
			return NOVO_SPC_MAXI;
		} else {
			codigoProdutoSelectionado = SPC_MIX_TOP;
			return SPC_MIX_TOP;
		}
	}

	// 11 digits means a CPF (individual), anything else a CNPJ (company)
	private String getTipoPessoa() {
		return getTipoPessoa(cpfCnpj);
	}

	/**
	 * Only the raw length is checked, so the document must arrive unformatted. "123.456.789-01"
	 * has 14 characters and would be sent as "J". A null document throws here.
	 */
	private String getTipoPessoa(String documento) {
		if (documento.length() == 11)
			return "F";
		else
			return "J";
	}

	/**
	 * Joins the user and password as "user:password" and Base64-encodes the bytes in the platform
	 * default charset, prefixed with "Basic ".
	 */
	private String getAutorization() {
		String username = getUser();
		String password = getPassword();

		String passSenha = username + ":" + password;
		Base64 base64 = new Base64();
		String b64str = base64.encodeToString(passSenha.getBytes());
		return "Basic " + b64str;
	}

	private String getUser() {
		return "<SPC_USER>";
	}

	private String getPassword() {
		return "<SPC_PASSWORD>";
	}
}
