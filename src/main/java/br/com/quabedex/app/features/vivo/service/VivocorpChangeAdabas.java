package br.com.quabedex.app.features.vivo.service;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.vivo.utils.VivocorpXmlDataHandler;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;

import java.io.Serializable;

import org.json.JSONArray;

/**
 * Opens the position-change view and switches the session to the position whose text contains the
 * given adabas.
 */
public class VivocorpChangeAdabas implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String URL_MASTER = "https://vivocorp-parceiro.vivo.com.br/vivocorp/start.swe";
	
	/**
	 * Abre a tela de troca de posição, localiza a linha cuja posição contém o adabas
	 * informado e invoca o método "Change Position" para essa linha.
	 * 
	 * @param conexao
	 * @param adabas
	 */
	
	public void doChange(ExternalConnection conexao, String adabas){
		// The listing must run first, because the row id sent with Change Position comes from it.
		// SWESetRowCnt 10000 asks for up to 10000 rows in one response, so the wanted position is
		// not left on a later page.
		try {
			
			//executo a url para pegar os dados
			String xml = conexao.addParameter("SWECmd", "GotoView")
					.addParameter("SWENeedContext", "false")
					.addParameter("SWEBID", "-1")
					.addParameter("SWEC", "12")
					.addParameter("SWEView", "Change Position View")
					.addParameter("SWEScreen", "User Profile Screen")
					.addParameter("SWESetRowCnt", "10000")
					.addParameter("SWEDataOnly", "TRUE")
					.addParameter("SWESetMarkup", "XML")
					.executePost(URL_MASTER).getReturnedHtml();
			
			//em memoria pego o rowid do adabas
			String rowAdabas = getRowAdabas(adabas, VivocorpXmlDataHandler.dataHandler(xml, 0).get("ROW").toString());
			
			//chamo o metodo para trocar a posição
			conexao.addParameter("SWECmd", "InvokeMethod")
					.addParameter("SWENeedContext", "true")
					.addParameter("SWEMethod", "Change Position")
					.addParameter("SWEReqRowId", "1")
					.addParameter("SWEView", "Change Position View")
					.addParameter("SWERowId", rowAdabas)
					.addParameter("SWESetRowCnt", "10000")
					.addParameter("SWEApplet", "Change Position List Applet")
					.addParameter("SWEC", "4")
					.addParameter("SWEDataOnly", "TRUE")
					.addParameter("SWESetMarkup", "XML")
					.executePost(URL_MASTER).getReturnedHtml();
			
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException("Erro ao trocar a posicao para o adabas " + adabas + ": " + e.getMessage());
		}
	}
	
	
	/**
	 * Verificar o adabas atual e comparar com o recebido via parâmetro
	 * @param adabas procurado
	 * @param retorno registros convertidos do XML
	 * @return rowAdabas para ser alterado
	 */
	private String getRowAdabas(String adabas, String retorno) {
		// JSONArray needs a leading '['. A single ROW element converts to one object, which is
		// wrapped here, so "{...}" becomes "[{...}]".
		if(!retorno.startsWith("[")) {
			retorno = "["+retorno+"]";
		}
		JSONArray registros = new JSONArray(retorno);
		for(int i = 0; i < registros.length(); i++) {
			// Each record must carry FIELD as an array, or getJSONArray throws.
			JSONArray fields = registros.getJSONObject(i).getJSONArray("FIELD");
			for(int x = 0; x < fields.length(); x++) {
				if(fields.getJSONObject(x).get("NAME").equals("Position")) {
					String content = fields.getJSONObject(x).getString("content");
					// The adabas must equal a whole space-separated token. "AB 123 X" matches
					// "123" but not "12".
					String[] arr = content.split(" ");
					for (String string : arr) {
						if(string.equals(adabas)) {
							// The first matching row wins, and its ROWID is used as SWERowId.
							return registros.getJSONObject(i).getString("ROWID");
						}
					}
				}
			}
		}
		throw new BusinessException("Nao achei o adabas: "+adabas);
	}
}
