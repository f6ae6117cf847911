/*
 * Serves a proposal page for a plain servlet request: it reads the id parameter, finds the order
 * through PedidoService by that proposal hash, and writes either the full HTML or a line summary
 * from AtividadeHtmlProposta to the response writer.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.AtividadeHtmlProposta;
import br.com.quabedex.app.features.pedido.service.PedidoService;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.PrintWriter;
import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AtividadePropostaView implements Serializable {
	private static final long serialVersionUID = 1L;
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private AtividadeHtmlProposta atividadeHtml;

	public void show(final ServletRequest request, final ServletResponse response) {		
		PrintWriter out = null;
		try {
			out = response.getWriter();			
			response.setContentType("text/html");
			final HttpServletRequest httpRequest = (HttpServletRequest) request;
			String id = httpRequest.getParameter("id");
			// rl is true only when the parameter is exactly the string true, so any other value or
			// none selects the full HTML.
			Boolean rl = (httpRequest.getParameter("rl") != null && httpRequest.getParameter("rl").equals("true"));
			if (id == null || id.isBlank()) {
				out.print("Desculpe, Proposta não localizada");
				return;
			}else {
				Pedido pedido	= pedidoService.getByHashProposta(id);
				if(pedido == null) {
					out.print("Desculpe, Proposta não localizada");
					return;
				}
				out.println(rl ? atividadeHtml.getResumoLinhas(pedido) : atividadeHtml.gerarHtml(pedido));
			}				
		} catch (final Exception e) {
			// Any exception during lookup or rendering becomes a generic message instead of
			// propagating.
			out.println("Erro ao buscar proposta, tente novamente mais tarde");
		} finally {
			try {
				// The writer is closed on every path, including the early returns, and a failure
				// to close is ignored.
				out.close();
			} catch (final Exception e) {
			}
		}
	}
}
