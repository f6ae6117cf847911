/*
 * Webhook handler that turns a JSON payload from RD Station into a commercial order. A token
 * parameter selects the Estrutura. Every top-level field of the body is copied as text into the
 * order's complements, and a CPF/CNPJ and a campaign are picked out by field name. The order is
 * saved under the Estrutura's master user, and the outcome is written as JSON in the response
 * body.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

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
public class RdstationIntegration implements Serializable{

	private static final long serialVersionUID = 1L;
	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	
	@Autowired
	private ClienteService clienteService;
	
	@Autowired
	private PedidoService pedidoService;
	
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	
	public void doIntegration(ServletRequest request, ServletResponse response) {
		PrintWriter out = null;
		try {
			// The writer is obtained only after the encoding is set, so it writes UTF-8. If
			// getWriter fails, the method returns without writing anything.
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json;charset=UTF-8");

			out = response.getWriter();

		} catch (IOException e) {
			return;
		}

		try {

			String token = request.getParameter("token");
			EstruturaComplemento estruturaCompl = estruturaComplementoService.getByTokenIntegration(token);
			// An unknown token gets the plain text FORBIDEN, and no order is created.
			if (estruturaCompl == null) {
				out.print("FORBIDEN");
				return;
			}

			String body = InputStreamUtil.toString(request.getInputStream());
			if (body.isEmpty()) {
				// Thrown so that the catch below writes {"success":false,"erro":"Body is empty"};
				// malformed JSON is reported the same way, with the parser's message.
				throw new Exception("Body is empty");
			}

			JSONObject jsonBody = new JSONObject(body);
			StringBuilder dados = new StringBuilder();
			JSONArray campos = jsonBody.names();
			String cpfCnpj="";
			String campanha="";
				// Keys are matched by substring. Any key containing "cnpj" sets the document, and
				// the last such key wins. "event_identifier" sets the campaign. Email and phone
				// keys have their value appended a second time on its own line.
				for (int i=0; i < campos.length(); i++) {
					String campo = campos.getString(i);
					dados.append(campo).append(": ").append(jsonBody.optString(campo)).append("\n");
					if(campo.contains("cnpj")) {
						cpfCnpj = StringUtil.normalizeCpfCnpj(jsonBody.optString(campo));
					}
					if(campo.contains("email")) {
						dados.append(jsonBody.optString(campo)).append("\n");
					}
					if(campo.contains("personal_phone")) {
						dados.append(jsonBody.optString(campo)).append("\n");
					}
					if(campo.contains("mobile_phone")) {
						dados.append(jsonBody.optString(campo)).append("\n");
					}
					if(campo.contains("event_identifier")) {
						campanha = jsonBody.optString(campo);
					}
				}
				
				// A missing or invalid document falls back to the Estrutura's own CPF/CNPJ, so the
				// client is found or created under that number.
				if(!ValidationUtil.isValidCnpjAndCpf(cpfCnpj)) {
					cpfCnpj = estruturaCompl.getEstrutura().getCpfCnpj();
				}
				EstruturaUsuario eu = estruturaUsuarioService.getMasterEstrutura(estruturaCompl.getEstrutura());
				Pedido pedido = new Pedido();
				pedido.setCliente(clienteService.getAndCreateCliente(eu, cpfCnpj));
				pedido.setComplementos(dados.toString());
				pedido.setEstruturaUsuario(eu);
				// The campaign becomes a second tag; for example, "promo" gives
				// "#rdStation,#promo".
				if(campanha.isEmpty()) {
					pedido.setTags("#rdStation");
				} else {
					pedido.setTags("#rdStation,#"+campanha);
				}
				pedido.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
				pedidoService.salvar(pedido);

				JSONObject jsonRetorno = new JSONObject();
				jsonRetorno.put("success", true);
				out.print(jsonRetorno.toString());
				jsonRetorno = null;
				jsonBody = null;
				dados = null;
		} catch (Exception e) {
				JSONObject jsonRetorno = new JSONObject();
				jsonRetorno.put("success", false);
				jsonRetorno.put("erro", e.getMessage());
				out.print(jsonRetorno.toString());
		}

	}
}
