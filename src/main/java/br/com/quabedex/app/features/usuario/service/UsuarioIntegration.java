/*
 * Serves a user export over a raw servlet request. The JSON body must carry tokenEstrutura and
 * dataHoraUltimaCarga; the token is resolved to a structure, and the users that
 * UsuarioService.getForBi returns for that structure and time are sent back as a JSON array. An
 * empty body gets an HTML usage page instead, and each failure is reported as a JSON object with
 * success false and an erro message.
 */
package br.com.quabedex.app.features.usuario.service;

import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.usuario.dto.UsuarioBIDTO;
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
public class UsuarioIntegration implements Serializable {
	private static final long serialVersionUID = 1L;

	@Autowired private UsuarioService usuarioService;
	@Autowired private EstruturaComplementoService estruturaComplementoService;
	
	
	public void doIntegration(ServletRequest request, ServletResponse response) {
		PrintWriter out;
		try {
			// The encoding must be set before getWriter, because the writer takes the response
			// charset when it is obtained. If no writer can be had, nothing is written at all.
			response.setCharacterEncoding("UTF-8");
			out = response.getWriter();
		} catch (IOException e) {
			return;
		}
		
		try {
			String body = InputStreamUtil.toString(request.getInputStream());
			if(body.isEmpty()) {
				out.print(example());
				return;
			}
			
			JSONObject jsonBody = new JSONObject(body);
			
			// A missing tokenEstrutura makes getString throw, which lands in the catch below and
			// is reported with the library's message.
			EstruturaComplemento estruturaCompl = estruturaComplementoService.getByTokenIntegration(jsonBody.getString("tokenEstrutura"));
			if(estruturaCompl == null) {
				printErro("Token Estrutura Inválido", out);
				return;
			}
			if(!jsonBody.has("dataHoraUltimaCarga")) {
				printErro("dataHoraUltimaCarga é Obrigatório", out);
				return;
			}
			// The JSON content type is set only on this success path, so error and usage replies
			// keep the default type.
			LocalDateTime dataHoraUltimaCarga = DateTimeUtil.toDateTime(jsonBody.getString("dataHoraUltimaCarga"), FormatDate.US_DATETIME);
			response.setContentType("application/json");
			
			out.print(getJson(estruturaCompl.getEstrutura().getId(), dataHoraUltimaCarga));
			return;
			
		}catch (Exception e) {
			// Any exception, such as malformed JSON or a missing key, becomes an error object that
			// carries its message.
			printErro(e.getMessage(), out);
			return;
		}
	}
	
	private void printErro(String msg, PrintWriter out) {
		JSONObject jsonRetorno = new JSONObject();
		jsonRetorno.put("success", false);
		jsonRetorno.put("erro",msg);
		out.print(jsonRetorno.toString());		
	}
	
	private String example() {
		return "<html>"
				+ "<head><title>Integração Usuários</title></head>"
				+ "<body><div><p ><img src=\"images/logos/neo-200.png\"></p>\n"
				+ "<h4 ><strong><u>Integração Usuários</u></strong></h4>\n"
				+ "<ul>\n"
				+ " <li>method - POST</li>\n"
				+ " <li>tokenEstrutura - Obrigatório</li>\n"
				+ " <li>dataHoraUltimaCarga - Obrigatório</li>\n"
				+ "</ul>\n"
				+ "<p>Json Body :</p>\n"
				+ "<pre>{\n"
				+ "       \"tokenEstrutura\":\"SOLICITE_SEU_TOKEN_AO_SUPORTE\",\n"
				+ "       \"estruturaId\":SOLICITE_AO_SUPORTE,\n"
				+ "       \"dataHoraUltimaCarga\":\"2023-01-01 00:00:00\"\n"
				+ "}\n"
				+ "</pre>\n"
				+ "<p style=\"text-align: center\"><br></p></div></body>"
				+ "</html>";
	}
	
	private String getJson(Long estruturaId, LocalDateTime dataHoraUltimaCarga) {
		List<UsuarioBIDTO> lista = usuarioService.getForBi(estruturaId, dataHoraUltimaCarga);
		JSONArray arr = new JSONArray();
		
		for(UsuarioBIDTO e : lista) {
			JSONObject j = new JSONObject();
			j.put("id", e.getId());
			j.put("nome", e.getNome());
			j.put("login", e.getLogin());
			j.put("email", e.getEmail());
			j.put("celular", e.getCelular());
			j.put("ativo", e.getAtivo());
			j.put("equipe", e.getNomeEquipe());
			// A null perfil throws here, and the whole reply then becomes an error object.
			j.put("perfil", e.getPerfil().name());
			arr.put(j);
		}
		return arr.toString();
	}

}
