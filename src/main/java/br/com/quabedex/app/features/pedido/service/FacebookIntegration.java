/*
 * Turns a JSON lead posted to an HTTP endpoint into a commercial Pedido. doIntegration finds the
 * EstruturaComplemento by the "token" request parameter and reads the whole body. It writes every
 * field not starting with "raw_" into a text block, picking out CNPJ, campaign name, user login
 * and user tag along the way. It then chooses the responsible EstruturaUsuario, creates or finds
 * the Cliente and saves through PedidoService. The servlet writer receives a JSON success object,
 * a JSON error object with the exception message, or a plain forbidden marker.
 */
package br.com.quabedex.app.features.pedido.service;

import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.commons.InputStreamUtil;
import br.com.quabedex.commons.RandomUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FacebookIntegration implements Serializable {

	private static final long serialVersionUID = 1L;

	@Autowired
	private EstruturaComplementoService estruturaComplementoService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private UsuarioService usuarioService;
	
	
	public void doIntegration(ServletRequest request, ServletResponse response) {
		PrintWriter out;
		try {
			// Encoding and content type are set before getWriter() because the servlet writer
			// takes its charset at that moment; if the writer cannot be obtained the method
			// returns with no body.
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			response.setContentType("application/json");
			out = response.getWriter();
		} catch (IOException e) {
			return;
		}
		
		try {
			
			String token = request.getParameter("token");
			// A token that resolves to no EstruturaComplemento ends the request before the body is
			// read or anything is saved.
			EstruturaComplemento estruturaCompl = estruturaComplementoService.getByTokenIntegration(token);
			
			if (estruturaCompl == null) {
				out.print("FORBIDEN");
				return;
			}
			
			//lê o body da api
			String body = InputStreamUtil.toString(request.getInputStream());
			
			// Throwing here routes an empty body to the catch below, so the caller gets success
			// false with "Body is empty".
			if (body.isEmpty()) {
				throw new Exception("Body is empty");
			}
			
			//transforma o body em objeto json
			JSONObject jsonBody = new JSONObject(body);
			// Collects one "field: value" line per kept field; it becomes the Pedido's
			// complementos text.
			StringBuilder dados = new StringBuilder();
			
			//pega todos os nomes dos campos
			JSONArray campos = jsonBody.names();
			// Empty defaults drive the fallbacks below: an empty cnpj fails validation and is
			// replaced, and an empty usuario and tagUsuario send the Pedido to the master user.
			String cnpj = "";
			String telefone1 = "";
			String tagUsuario = "";
			String nomeCampanha ="";
			String usuario = "";
		
			
			//insere os dados no campo dados
			for (int i = 0; i < campos.length(); i++) {
				String campo = campos.getString(i);
				//não insere o nome dos campos que começa com raw_
				if (!campo.startsWith("raw_")) {
					dados.append(campo).append(": ").append(jsonBody.get(campo).toString()).append("\n");
					// Case-insensitive substring match, so "cnpj_empresa" with
					// "12.345.678/0001-90" stores "12345678000190"; when several fields match, the
					// one visited last wins, and a non-string value makes getString throw into the
					// error response.
					if (campo.toUpperCase().contains("CNPJ")) {
						cnpj = StringUtil.numbersOnly(jsonBody.getString(campo));
					}
					// Case-sensitive match; the isBlank check keeps the first phone field visited
					// and ignores later ones.
					if (campo.contains("telefone") && telefone1.isBlank()) {
						telefone1 = jsonBody.getString(campo);
					}
					if (campo.contains("campaign_name")) {
						nomeCampanha = jsonBody.getString(campo);
					}
					// Exact name match ignoring case, so "usuario" and "Usuario" both count but
					// "usuario_login" does not.
					if (campo.toUpperCase().equals("USUARIO")) {
						usuario = jsonBody.getString(campo);
					}
					if (campo.toUpperCase().equals("TAGUSUARIO")) {
						tagUsuario = jsonBody.getString(campo);
					}
				}
			}

			/*
				Não foi informado um cnpj válido do formulário de inserção,
				utiliza o cnpj do usuário
			*/
			
			if (!ValidationUtil.isValidCnpjAndCpf(cnpj)) {
				// Without a valid CPF/CNPJ in the form, the lead's Cliente is keyed by the
				// document of the token's own Estrutura.
				cnpj = estruturaCompl.getEstrutura().getCpfCnpj();
			}

			//valida o estruturaUsuario que está pegando a responsabilidade pelo pedido
			Pedido pedido = new Pedido();

			// Looked up before the branch because it is both the fallback owner and the owner
			// passed to getAndCreateCliente.
			EstruturaUsuario master = estruturaUsuarioService.getMasterEstrutura(estruturaCompl.getEstrutura());
			
			// Precedence is explicit login, then user tag, then master.
			if (!usuario.isEmpty()) {
				
				Usuario u = usuarioService.getByLogin(usuario);
						
				// An unknown login ends the request here, with no Pedido saved.
				if (u == null) return;
				
				EstruturaUsuario eu = estruturaUsuarioService.getByUsuarioAndEstrutura(u, estruturaCompl.getEstrutura()).get();
				
				pedido.setEstruturaUsuario(eu);
				
			} else if (!tagUsuario.isEmpty()) {
				
				List<EstruturaUsuario> eus = estruturaUsuarioService.getByUserTag(estruturaCompl.getEstrutura(), tagUsuario);
				
				// No user carries the tag, so the lead falls back to master.
				if (eus.size() <= 0) {
					pedido.setEstruturaUsuario(master);
				} else {
					// Picks one of the tagged users by a random index drawn with bounds 0 and size
					// - 1, e.g. 0 and 2 when three users share the tag.
					Integer i = RandomUtil.getRandom(0, eus.size() -1);
					pedido.setEstruturaUsuario(eus.get(i));
				}
				
			} else {
				pedido.setEstruturaUsuario(master);
			}
			
			//insere o cliente, se não for informado no campo CNPJ do formulario, será associado ao CNPJ do usuário
			pedido.setCliente(clienteService.getAndCreateCliente(master, cnpj));
			pedido.setComplementos(dados.toString());
			// Campaign "Promo" gives "#leadFacebook,#Promo"; with no campaign field the second tag
			// is just "#".
			pedido.setTags("#leadFacebook," + "#" + nomeCampanha);
			pedido.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
			
			//salva o pedido
			pedidoService.salvar(pedido);
			
			//responde a API que tudo ocorreu bem
			
			JSONObject jsonRetorno = new JSONObject();
			jsonRetorno.put("success", true);
			
			out.print(jsonRetorno.toString());
			jsonBody = null;
			jsonRetorno = null;
			dados = null;
		} catch (Exception e) {
			// Any failure in the try, including malformed JSON or a failed save, is reported as
			// success false plus the exception message.
			JSONObject jsonRetorno = new JSONObject();
			jsonRetorno.put("success", false);
			jsonRetorno.put("erro", e.getMessage());
			
			out.print(jsonRetorno.toString());
		}
		
		// Reached after both the success and the error path of the try block.
		out.close();
		
	}
	
}
