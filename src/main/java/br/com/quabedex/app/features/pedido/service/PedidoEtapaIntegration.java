/*
 * Serves an HTTP integration that returns a JSON array of pedido etapas for one estrutura.
 * doIntegration reads the raw request body, and an empty body gets an HTML usage page. Otherwise
 * the body is parsed as JSON, the estrutura is resolved from tokenEstrutura, dataHoraUltimaCarga
 * is parsed, and getJson builds the array from PedidoEtapaService.getForBi. Every failure is
 * written as a JSON error object through printErro instead of propagating.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.pedido.dto.PedidoEtapaBIDTO;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PedidoEtapaIntegration implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	
	public void doIntegration(ServletRequest request, ServletResponse response) {
		
		PrintWriter out;
		try {
			// the encoding must be set before the writer is obtained to take effect
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
		} catch (IOException e) {
			return;
		}
		
		try {
					
			String body = InputStreamUtil.toString(request.getInputStream());
			
			if(body.isEmpty()) {
				out.print(this.example());
				return;
			}
			
			JSONObject jsonBody = new JSONObject(body);
			// The estrutura comes only from the token, and an estruturaId in the body, as shown on
			// the usage page, is not read. A missing tokenEstrutura or malformed JSON throws and
			// is reported by the catch below.
			EstruturaComplemento estruturaCompl = estruturaComplementoService.
					getByTokenIntegration(jsonBody.getString("tokenEstrutura"));
			
			if(estruturaCompl==null) {
				this.printErro("Token Estrutura Inválido", out);
				return;
			}
			
			if(!jsonBody.has("dataHoraUltimaCarga")) {
				this.printErro("dataHoraUltimaCarga é Obrigatório", out);
				return;
			}
			
			// The value must match FormatDate.US_DATETIME, and a parse failure also ends in the
			// catch block.
			LocalDateTime dataHoraUltimaCarga = DateTimeUtil.toDateTime
					(jsonBody.getString("dataHoraUltimaCarga"), FormatDate.US_DATETIME);
			
			// The JSON content type is set only on this success path. Error objects and the usage
			// page are written without it.
			response.setContentType("application/json");
			out.print(this.getJson(estruturaCompl.getEstrutura().getId(),dataHoraUltimaCarga));
			
		}catch (Exception e) {
			this.printErro(e.getMessage(), out);
		}
	}
	
	/**
	 * Error shape is an object with success set to false and erro holding the message, printed to
	 * the same writer the success path uses.
	 */
	private void printErro(String msg,PrintWriter out) {
		JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", false);
		jsonRetorno.put("erro", msg);
		out.print(jsonRetorno.toString());
	}
	
	private String example() {
		return	"<html>"
				+ "<head>"
				+ "<title>Integração Etapa</title>"
				+ "</head>"
				+ "<body>"
				+ "<div><p ><img src=\"images/logos/neo-200.png\"></p>\n"
				+ "<h4 ><strong><u>Integração Etapa</u></strong></h4>\n"
				+ "<ul>\n"
				+ " <li>method - POST</li>\n"
				+ " <li>tokenEstrutura - Obrigatório</li>\n"
				+ " <li>dataHoraUltimaCarga - Obrigatório</li>\n"
				+ "</ul>\n"
				+ "<p>Json Body :</p>\n"
				+ "<pre>{\n"
				+ "       \"tokenEstrutura\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",\n"
				+ "       \"estruturaId\":214,\n"
				+ "       \"dataHoraUltimaCarga\":\"2023-01-01 00:00:00\"\n"
				+ "}\n"
				+ "</pre>\n"
				+ "<p style=\"text-align: center\"><br></p></div>"
				+ "</body></html>";
	}
	
	private String getJson(Long estruturaId,LocalDateTime dataHoraUltimaCarga) {
		
		List<PedidoEtapaBIDTO> lista =
				pedidoEtapaService.getForBi(estruturaId,dataHoraUltimaCarga);
		
		JSONArray arr = new JSONArray();
		// Each etapa becomes an object with id, nome, estruturaId and ativo. An empty result
		// yields an empty JSON array.
		for(PedidoEtapaBIDTO e:lista) {
			JSONObject j = new JSONObject();
			j.put("id", e.getId());
			j.put("nome", e.getNome());
			j.put("estruturaId", e.getEstruturaId());
			j.put("ativo", e.getAtivo());
			arr.put(j);
		}
		
		return arr.toString();
	}

}
