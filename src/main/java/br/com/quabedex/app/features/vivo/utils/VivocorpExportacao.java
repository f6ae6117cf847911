/*
 * Drives an export through a remote web application over one shared ExternalConnection. executa
 * posts an ExportQuery request for a view and applet, takes an SWEC value from the reply with
 * getSwec, and fetches the cached export frame. trataDadosParaExportacao then scrapes that frame's
 * control names and hidden inputs and posts them with method Export. executa follows the scripted
 * redirects in the pages that come back until it finds a DelayedResetLocation target, reads that
 * page as UTF-16LE and returns it. The connection's default parameters are copied first and
 * re-added after resetparamsDefault.
 */
package br.com.quabedex.app.features.vivo.utils;

import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.integreation.conexaoExterna.ExternalConnection;
import br.com.quabedex.integreation.conexaoExterna.exception.ExternalConnectionException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class VivocorpExportacao implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Base address for every request here; redirect paths found in pages are appended to it once
	 * their start.swe path prefix is removed.
	 */
	private static final String URL = "https://vivocorp-parceiro.vivo.com.br/vivocorp/start.swe";

	/**
	 * 
	 * @param conexao
	 * @param view
	 * @param applet
	 * @return
	 */
	public String executa(ExternalConnection conexao, String view, String applet){
		String retorno;
		// Copy taken before any request, because resetparamsDefault runs later and setParamDefault
		// re-adds the defaults from this list.
		List<NameValuePair> paramDefault = new ArrayList<NameValuePair>(conexao.getParameters().getParamsDefault());
		// Becomes true only after the defaults were reset, so the catch block restores them only
		// in that case.
		boolean resetado = false;
		try {
			retorno = preparaTela(conexao, view, applet, URL);
			// Only a reply holding this backtick-delimited marker goes on to the export steps; a
			// reply saying ExportQuery is not allowed is handed back unchanged, and any other
			// reply ends with an empty string.
			if(retorno.contains("`URL`/vivocorp/start.swe")){
				String swec = getSwec(retorno);
				
				retorno = chamaTelaExportacao(conexao, swec);
				
				// From this point any exception must restore the defaults, which resetado records.
				conexao.resetparamsDefault();
				resetado = true;
				
				retorno = trataDadosParaExportacao(conexao, retorno, URL, "Export");
				String tmp = retorno;
				
				// The redirect code lives in the onload script between its tag and </body>; when
				// either marker is missing the whole page is scanned instead.
				if(retorno.contains("<script for=window event=onload>") && retorno.contains("</body>")){
					tmp = retorno.substring(retorno.indexOf("<script for=window event=onload>"), retorno.indexOf("</body>"))
										.replace("<script for=window event=onload>", "")
											.replace("</script>", "").trim();
				}
				
				// Follows location.replace redirects one page at a time. Both patterns are tested
				// with > 0, so a match at index 0 does not count. The loop ends with a return once
				// a DelayedResetLocation page appears, or with break when neither pattern is
				// found.
				while (true) {
					if(tmp.indexOf("Top().SetBusy(true); location.replace(") > 0 || tmp.indexOf("setTimeout('DelayedResetLocation()'") > 0) {
						
						if(tmp.indexOf("Top().SetBusy(true); location.replace(") > 0){
							// Example: location.replace('/vivocorp/start.swe?A=1'); becomes
							// /vivocorp/start.swe?A=1 after the replace(' prefix and every '); are
							// removed. It is then sent as URL + ?A=1.
							tmp = tmp.substring(tmp.indexOf("replace('")).replace("replace('", "");
							tmp = tmp.replaceAll("'\\);","");
							tmp = URL + tmp.replace("/vivocorp/start.swe", "");
							tmp = conexao.executeGet(tmp).getReturnedHtml();						
						} 
						else if(tmp.indexOf("setTimeout('DelayedResetLocation()'") > 0 
								&& tmp.contains("function DelayedResetLocation(){location = \"")
								&& tmp.contains("ctrlLookupMap[")){
							// The target is the text between the DelayedResetLocation assignment
							// and the first ctrlLookupMap entry. Backslashes are stripped after
							// URL is prefixed, so escaped slashes such as \/ become plain ones.
							tmp = tmp.substring(tmp.indexOf("function DelayedResetLocation(){location = \""),tmp.indexOf("ctrlLookupMap["))
									.replace("function DelayedResetLocation(){location = \"", "").replace("\";}", "").trim();
							tmp = URL + tmp.replace("/vivocorp/start.swe", "");
							tmp = tmp.replace("\\", "");
							// This final page is decoded as UTF-16LE and cut at </HTML>. If that
							// tag is absent, substring throws and the catch reports it as a
							// BusinessException.
							tmp = conexao.executeGet(tmp).getReturnedHtml("UTF-16LE");
							tmp = tmp.substring(0, tmp.indexOf("</HTML>"));
							setParamDefault(conexao,paramDefault);
							return tmp;
						} else {
							break;
						}
						
						// A page reached by redirect is cut back to its onload script before the
						// next pass, so it must contain both the script tag and </body>.
						if(tmp.indexOf("Top().SetBusy(true); location.replace(") > 0){
							tmp = tmp.substring(tmp.indexOf("<script for=window event=onload>"), tmp.indexOf("</body>"))
												.replace("<script for=window event=onload>", "")
												.replace("</script>", "").trim();
						}
						
					}else{
						break;
					}
				}
				
				
			}
			else if(retorno.contains("Método ExportQuery não é permitido aqui")){
				return retorno;
			}
			setParamDefault(conexao,paramDefault);
			return "";
		} catch (Exception e) {
			// Every failure, including index errors from the string parsing, becomes a
			// BusinessException that carries only the original message.
			if(resetado)
				setParamDefault(conexao,paramDefault);
			throw new BusinessException(e.getMessage());
		}
		
	}

	/**
	 * Scrapes the export form and posts it. Each ctrlLookupMap line gives a generated control
	 * name, taken from s_ up to two characters before the line end. For example, = "s_3_1_12_0";
	 * gives s_3_1_12_0. Hidden inputs are read after name=' (6 characters) and value=' (7
	 * characters), up to the next single quote, and are added as parameters.
	 */
	private static String trataDadosParaExportacao(ExternalConnection conexao, String retorno, String url, String SWEMethod) throws Exception{
		String um = "",dois = "",tres = "",quatro = "";
		String[] arr = retorno.split("\n");
		for(int i = 0; i < arr.length; i++){
			if(arr[i].contains("ctrlLookupMap[\"SWE Export Applet.rdbRowsToExport\"] = ")) 
				um = arr[i].substring(arr[i].indexOf("s_"),arr[i].length()-2);
			if(arr[i].contains("ctrlLookupMap[\"SWE Export Applet.rdbColumnsToExport\"] = ")) 
				dois = arr[i].substring(arr[i].indexOf("s_"),arr[i].length()-2);
			if(arr[i].contains("ctrlLookupMap[\"SWE Export Applet.rdbOutputFormat\"] = ")) 
				tres = arr[i].substring(arr[i].indexOf("s_"),arr[i].length()-2);
			if(arr[i].contains("ctrlLookupMap[\"SWE Export Applet.txtOther\"] = ")) 
				quatro = arr[i].substring(arr[i].indexOf("s_"),arr[i].length()-2);
			
			if(arr[i].contains("<input type=\"hidden\"")){
				String name = arr[i].substring(arr[i].indexOf("name") + 6);
				name = name.substring(0, name.indexOf("'"));
				
				String value = arr[i].substring(arr[i].indexOf("value") + 7);
				value = value.substring(0, value.indexOf("'"));
				conexao.addParameter(name, value);
			}
		}

		// The s_0 literal is split on ", and fields 0, 2 and 4 to 10 are read by position, so it
		// needs at least 11 fields in that order. Each value is the text after :" with quotes and
		// semicolons removed. The action keeps only what follows #.
		String s0 = retorno.substring(retorno.indexOf("var s_0 = "), retorno.indexOf("var s_1 = ")).replace("var s_0 = ", "").replace("var s_1 = ", "");
		String[] param = s0.split("\",");
		
		String action = param[0].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").trim();
		action = action.split("#")[1];
		String SWECmd = param[2].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").trim();
		String SWEView = param[4].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").replaceAll("\\\\","").trim();
		String SWEApplet = param[5].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").trim();
		String SWERowIds = param[6].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").trim();
		String SWEReqRowId = param[7].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").trim();
		String SWESP = param[8].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").trim();
		String SWENeedContext = param[9].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").trim();
		String SWEDIC = param[10].split(":\"")[1].replaceAll("\"","").replaceAll("\\;","").trim();
		
		// The radio controls are set to all rows in the current search, all columns and HTML
		// output, and the text box is sent empty.
		conexao.addParameter(um, "Todas as linhas na pesquisa atual")
					.addParameter(dois, "Todos")
					.addParameter(tres, "HTML")
					.addParameter("SWENeedContext",SWENeedContext)
					.addParameter("SWECmd",SWECmd)
					.addParameter("SWEMethod",SWEMethod)
					.addParameter("SWERowIds",SWERowIds)
					.addParameter("SWESP", SWESP)
					.addParameter("SWEDIC", SWEDIC)
					.addParameter("SWEReqRowId",SWEReqRowId)
					.addParameter("SWEView",SWEView)
					.addParameter("SWEApplet",SWEApplet)
					.addParameter(quatro,"");
		
		url = url + "#" + action;
		return conexao.executePost(url).getReturnedHtml();
	}
	
	/**
	 * Invokes ExportQuery on the given view and applet and returns the raw reply for executa to
	 * inspect; connection failures become BusinessException.
	 */
	private static String preparaTela(ExternalConnection conexao, String view, String applet, String urlMaster){
		String retorno = "";
		try {
			retorno = conexao.addParameter("SWEView", view)
					.addParameter("SWERPC", "1")
					.addParameter("SWEReqRowId", "1")
					.addParameter("SWEMethod", "ExportQuery")
					.addParameter("SWECmd", "InvokeMethod")
					.addParameter("SWEApplet", applet)
					.addParameter("SWEActiveView", view)
					.addParameter("SWEActiveApplet", applet)
					.executePost(urlMaster)
					.getReturnedHtml();
		} catch (ExternalConnectionException | IOException e) {
			throw new BusinessException(e.getMessage());
		}
		return retorno;
	}
	
	/**
	 * Requests the cached frame named by swec; an empty swec is still sent as it is.
	 */
	private static String chamaTelaExportacao(ExternalConnection conexao, String swec){
		String retorno = "";
		try {
			retorno = conexao.addParameter("SWECmd", "GetCachedFrame")
					.addParameter("SWEC", swec)
					.addParameter("SWEFrame", "top._sweclient._swecontent._sweview._swetmp")
					.addParameter("SWESP", "1")
					.executePost(URL).getReturnedHtml();
		} catch (ExternalConnectionException | IOException e) {
			throw new BusinessException(e.getMessage());
		}
		return retorno;
	}
	
	private static String getSwec(String retorno){
		
		String swec = "";
		
		// "SWEC=5&SWEFrame=" gives "5". Otherwise the value between "SWEC`" and the next "`" goes
		// to StringUtil.numbersOnly, so "`SWEC`5`" gives "5". The result is "" when neither form
		// is found.
		if(retorno.indexOf("SWEC=") >0 && retorno.indexOf("&SWEFrame=")>0){
			swec = retorno.substring(retorno.indexOf("SWEC="), retorno.indexOf("&SWEFrame="));
			swec = swec.replaceAll("SWEC=", "");
		}else if(retorno.indexOf("`SWEC`")>0){
			swec = StringUtil.numbersOnly(retorno.substring(retorno.indexOf("SWEC`")).split("`", 3)[1]);
		}
		
		return swec;
	}
	
	/**
	 * Re-adds each pair from the copy taken at the start of executa through addParameterDefault.
	 */
	private static void setParamDefault(ExternalConnection conexao,	List<NameValuePair> paramDefault) {
		for (NameValuePair nameValuePair : paramDefault) 
			conexao.addParameterDefault(nameValuePair.getName(), nameValuePair.getValue());
	}
}
