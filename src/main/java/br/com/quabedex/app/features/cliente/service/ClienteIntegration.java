/*
 * Serves two servlet endpoints that write directly to the response. The first prints a fixed HTML
 * help page that describes the lookup call. The second resolves the request's token to an
 * EstruturaComplemento, uses that entry's Estrutura to scope a ClienteService lookup by CPF/CNPJ,
 * and prints the client's name and its responsible users' logins as JSON. Once the writer is
 * obtained, failures come back as a JSON body with success false and the exception message; no
 * HTTP status is set.
 */
package br.com.quabedex.app.features.cliente.service;

import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavel;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClienteIntegration implements Serializable {
	
	private static final long serialVersionUID = 1L;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	@Autowired
	private ClienteService clienteService;
	
	/**
	 * If getWriter throws IOException, the method returns without writing anything. The last
	 * setContentType call before printing labels the help page as UTF-8 HTML rather than JSON.
	 */
	public void integracao(ServletRequest request, ServletResponse response) {
		PrintWriter out;
		try {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setContentType("json");
			out = response.getWriter();
		} catch (IOException e) {
			return;
		}
		
		response.setContentType("text/html; charset=UTF-8");
		out.print(example());
	}
	
	/**
	 * A successful call prints
	 * {"success":true,"cpfCnpj":...,"nome":...,"responsavel":[{"login":...}]}. Both token and
	 * cpfCnpj come from request parameters.
	 */
	public void getResponsavel(ServletRequest request, ServletResponse response) {
		PrintWriter out;
		try {
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json");
			out = response.getWriter();
		} catch (IOException e) {
			return;
		}
		
		try {
			String token = request.getParameter("token");
			EstruturaComplemento estruturaCompl = estruturaComplementoService.getByTokenIntegration(token);
			
			// An unmatched token ends the request here with a plain-text marker instead of the
			// JSON envelope, before any client data is read.
			if (estruturaCompl == null) {
				out.print("FORBIDEN");
				return;
			}
			
			Estrutura estrutura = estruturaCompl.getEstrutura();
			String cpfCnpj = request.getParameter("cpfCnpj");
			// An empty cpfCnpj goes to the catch block below and becomes
			// {"success":false,"erro":"cpfCnpj is empty"}.
			if (cpfCnpj.isEmpty()) {
				throw new Exception("cpfCnpj is empty");
			}
			
			// The lookup is limited to the token's Estrutura, so a CPF/CNPJ registered under
			// another estrutura yields "Cliente nao encontrado".
			Cliente cliente = clienteService.buscarPeloCnpj(cpfCnpj, estrutura);
			if (cliente == null) {
				throw new Exception("Cliente nao encontrado");
			}
			
			JSONObject jsonRetorno = new JSONObject();
			jsonRetorno.put("success", true);
			jsonRetorno.put("cpfCnpj", cpfCnpj);
			jsonRetorno.put("nome", cliente.getNome());
			JSONArray arr = new JSONArray();
			// Each responsible becomes one object that holds only the login; a client with no
			// responsibles gets "responsavel":[].
			for(ClienteResponsavel cr : cliente.getClienteResponsavel()) {
				JSONObject o = new JSONObject();
				o.put("login", cr.getEstruturaUsuario().getUsuario().getLogin());
				arr.put(o);
			}
			jsonRetorno.put("responsavel", arr);
			
			
			out.print(jsonRetorno.toString());
		} catch(Exception e) {
			JSONObject jsonRetorno = new JSONObject();
			jsonRetorno.put("success", false);
			jsonRetorno.put("erro", e.getMessage());
			out.print(jsonRetorno.toString());
		}
    	out.close();
	}
	
	/**
	 * This help page documents the GET call and its two required parameters, token and cpfCnpj.
	 */
	private String example() {
		return "<html><head><title>Integração Clientes</title></head><body><div><p " +
    			"><img src=\"images/logos/neo-200.png\"></p>\n"+
    			"<h4 ><strong><u>Integração Clientes </u></strong></h4>\n"+
    			"<ul>\n" + 
    			" GET RESPONSÁVEIS <li>method - GET</li>\n" + 
    			" <li>token - Obrigatório</li>\n" + 
    			" <li>cpfCnpj - Obrigatório</li>\n" + 
    			"</ul>\n"+
    			"<p style=\"text-align: center\"><br></p></div></body></html>";
	}
	
}
