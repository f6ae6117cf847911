/*
 * Serves an HTTP integration endpoint that returns one structure's order stage-movement history as
 * a JSON array. The request body is JSON, and an empty body gets an HTML usage page instead.
 * Otherwise the token is resolved either as a global token listing allowed structure ids or as a
 * structure's own integration token, the load window is parsed and checked, and getJson fetches
 * the rows through PedidoStatusService.getForBi. Errors are written to the same response as a JSON
 * object with success false and the message, not as an HTTP error status.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaService;
import br.com.quabedex.app.features.pedido.dto.PedidoStatusDTO;
import br.com.quabedex.app.features.tokens.model.Tokens;
import br.com.quabedex.app.features.tokens.service.TokensService;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PedidoStatusIntegration implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	@Autowired
	private PedidoStatusService pedidoStatusService;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	@Autowired
	private EstruturaService estruturaService;
	@Autowired
	private TokensService tokensService;
	
	public void doIntegration(ServletRequest request,ServletResponse response)
	{
		PrintWriter out;
		
		try {
			response.setCharacterEncoding("UTF-8");
			// If the writer can't be obtained there is nowhere to report an error, so the method
			// returns without output.
			out = response.getWriter();
		} catch (IOException e) { return;}
		
		try {
						
			String body = InputStreamUtil.toString(request.getInputStream());
			
			// An empty body returns the usage page instead of an error, so a bare request shows
			// the expected fields.
			if (body.isEmpty())
			{
				out.print(example());
				return;
			}
			
			JSONObject jsonBody = new JSONObject(body);
											
			if (!jsonBody.has("token"))
			{
				printErro("Token obrigatorio",out);
				return;
			}
			
			// A token found here is treated as global and needs an explicit estruturaId; otherwise
			// the else branch tries the string as a structure's own integration token.
			Tokens token = tokensService.getToken(jsonBody.getString("token"));
			EstruturaComplemento estruturaCompl;
			
			if (token != null)
			{
				if (!jsonBody.has("estruturaId"))
				{
					printErro("Estrutura Id é obrigatorio",out);
					return;
				}
						
				Long estruturaId = jsonBody.getLong("estruturaId");
				
				// getLong accepts zero or negative numbers, so these are rejected with the same
				// message as a missing id.
				if (estruturaId <= 0)
				{
					printErro("Estrutura Id é obrigatorio",out);
					return;
				}
				
				boolean permitido = false;
				
				// The token's allowed ids are a comma-separated list, each parsed with
				// Long.valueOf. For example, "3,7,12" with estruturaId 7 grants access, and with 5
				// it is denied. An entry that does not parse throws and ends in the outer catch as
				// an error response.
				for (String s : token.getListaEstruturaId().split(","))
				{
					if (Long.valueOf(s).equals(estruturaId))
					{
						permitido = true;
						break;
					}
				}
						
				if (!permitido) 
				{
					printErro("Sem permissão para acessar essa estrutura",out);
					return;
				}
				
				estruturaCompl = 
				estruturaComplementoService.getComplementos(
				estruturaService.getById(estruturaId));
			}
			else {
				estruturaCompl = estruturaComplementoService.getByTokenIntegration(jsonBody.getString("token"));
			}
			
			// Null here means a non-global token matched no structure, or the global path found no
			// complemento for the structure.
			if (estruturaCompl == null)
			{
				printErro("Token Inválido",out);
				return;
			}

			if (!jsonBody.has("dataHoraInicioCarga"))
			{
				printErro("dataHoraInicioCarga é Obrigatório",out);
				return;
			}
			
			// Both timestamps are parsed with the FormatDate.US_DATETIME pattern, as in the usage
			// page's example body.
			LocalDateTime dataHoraInicioCarga =	DateTimeUtil.toDateTime(jsonBody.getString("dataHoraInicioCarga"), FormatDate.US_DATETIME);
		
			LocalDateTime dataHoraFimCarga;
			
			if (!jsonBody.has("dataHoraFimCarga"))
			{
				// Without an end time, the window runs up to the current moment.
				dataHoraFimCarga = LocalDateTime.now();
			}
			else {
				
				dataHoraFimCarga =	DateTimeUtil.toDateTime(jsonBody.getString("dataHoraFimCarga"), FormatDate.US_DATETIME);
			}
			
			// Outside the 22:00–05:00 window, the span is capped at 90 minutes. For example, 10:00
			// to 11:31 is 91 minutes and is rejected.
			if (!DateTimeUtil.isOpen(LocalTime.of(22, 0), LocalTime.of(5, 0), LocalTime.now()))
			{
				long minutes = ChronoUnit.MINUTES.between(dataHoraInicioCarga, dataHoraFimCarga);
				
				if (minutes > 90)
				{
					printErro("Entre 06:00 e 22:00 periodo máximo de pesquisa é 90 minutos",out);
					return;
				}
			}
			
			out.print(getJson(estruturaCompl.getEstrutura().getId(),
									dataHoraInicioCarga, dataHoraFimCarga));
		}
		catch(Exception e) { printErro(e.getMessage(),out); }
	}
	
	/**
	 * Every error response has one shape, for example {"success":false,"erro":"Token
	 * obrigatorio"}.
	 */
	private void printErro(String msg,PrintWriter out)
	{
		JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", false);
		jsonRetorno.put("erro", msg);
		
		out.print(jsonRetorno.toString());
	}
	
	/**
	 * Usage page returned for an empty body, listing the POST fields and a sample JSON body.
	 */
	private String example() {
		
		return "<html>"
				+ "<head><title>Integração Movimetacao Atividade</title></head>"
				+ "<body>"
				+ "<div>"
				+ "<p ><img src=\"images/logos/neo-200.png\"></p>\n"
				+ "<h4 ><strong><u>Integração Movimetacao Atividade</u></strong></h4>\n"
				+ "<ul>\n"
					+ " <li>method - POST</li>\n"
					+ " <li>token parceiro ou token global- Obrigatório</li>\n"
					+ " <li>estruturaId - (obrigatorio para token global)"
					+ " <li>dataHoraInicioCarga - Obrigatório</li>\n"
					+ " <li>dataHoraFimCarga - Não Obrigatório</li>\n"
				+ "</ul>\n"					
				+ "<p>Json Body :</p>\n"				
				+ "<pre>"
					+ "{\n"
					+ "       \"token\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",\n"				
					+ "       \"estruturaId\":\"SOLICITE_AO_SUPORTE\",\n"				
					+ "       \"dataHoraInicioCarga\":\"2022-04-01 00:00:00\",\n"
					+ "       \"dataHoraFimCarga\":\"2022-04-31 00:00:00\",\n"
					+ "}\n"
				+ "</pre>\n"
				+ "<p style=\"text-align: center\"><br></p>"
				+ "</div>"			
				+ "</body></html>";
	}
	
	/**
	 * Each DTO becomes one JSON object in the array; exit fields that are absent are written as
	 * JSON null, so each object carries the same keys.
	 */
	private String getJson(Long estruturaId,LocalDateTime dataHoraUltimaCarga,LocalDateTime dataHoraFimCarga)
	{
		List<PedidoStatusDTO> lista = pedidoStatusService.getForBi(estruturaId,dataHoraUltimaCarga,dataHoraFimCarga);
		JSONArray arr = new JSONArray();
		
		for (PedidoStatusDTO e : lista)
		{			
			// An exit time earlier than the entry time is treated as no exit: the exit time, user
			// id and user name are all cleared before serialization.
			if (e.getDataHoraSaiu() != null &&
				e.getDataHoraSaiu().isBefore(e.getDataHoraEntrou())) 
			{
				e.setDataHoraSaiu(null);
				e.setEuSaiuId(null);
				e.setUsuarioSaiu(null);
			}
			
			JSONObject j = new JSONObject();
			
			j.put("id", e.getId());
			j.put("estruturaId", estruturaId);
			j.put("numeroAtividade", e.getNumeroAtividade());
			j.put("etapaId", e.getEtapaId());
			j.put("etapaNome", e.getNomeEtapa());
			j.put("valorTotal", e.getTotal());
			j.put("compMensal", e.getCompromissoMensal());
			j.put("consultor", e.getNomeConsultor());
			j.put("dataHoraEntrou", e.getDataHoraEntrou());
			j.put("usuarioEntrouId", e.getEuEntrouId());
			j.put("usuarioEntrou", e.getUsuarioEntrou());
			// In org.json, put with a Java null removes the key, so JSONObject.NULL is used to
			// keep these keys with a null value.
			j.put("dataHoraSaiu", e.getDataHoraSaiu() == null ? JSONObject.NULL : e.getDataHoraSaiu());
			j.put("usuarioSaiuId", e.getEuSaiuId() == null ? JSONObject.NULL : e.getEuSaiuId());
			j.put("usuarioSaiu", e.getUsuarioSaiu() == null ? JSONObject.NULL : e.getUsuarioSaiu());
			
			arr.put(j);
		}
		
		return arr.toString();
	}
}
