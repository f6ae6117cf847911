package br.com.quabedex.app.features.pedido;

import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.cliente.service.ClienteService;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Test data of the activity tests: unique valid CNPJs, activities saved through PedidoService, and
 * requests sent through FilterMain as the servlet container would.
 */
public final class PedidoTestData {

	private static final java.util.concurrent.atomic.AtomicLong SEQ = new java.util.concurrent.atomic.AtomicLong();

	private PedidoTestData() {
	}

	/** A valid, unique CNPJ (check digits computed from a base drawn from the clock). */
	public static String cnpj() {
		String base = String.format("%08d", (System.nanoTime() / 1000 + SEQ.incrementAndGet()) % 100_000_000L) + "0001";
		base += digito(base);
		return base + digito(base);
	}

	private static int digito(String s) {
		int soma = 0;
		int peso = s.length() - 7;
		for (char c : s.toCharArray()) {
			soma += (c - '0') * peso;
			peso = peso == 2 ? 9 : peso - 1;
		}
		int r = soma % 11;
		return r < 2 ? 0 : 11 - r;
	}

	/** A COMERCIAL activity of eu for a new client, in the given stage (null: the program's default). */
	public static Pedido pedido(PedidoService pedidoService, ClienteService clienteService, EstruturaUsuario eu,
			PedidoEtapa etapa, String tags) {
		Pedido p = new Pedido();
		p.setEstruturaUsuario(eu);
		p.setCliente(clienteService.getAndCreateCliente(eu, cnpj()));
		p.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
		p.setPedidoEtapa(etapa);
		p.setTags(tags);
		p.setComplementos("teste");
		return pedidoService.salvar(p);
	}

	/** Sends a request through FilterMain on localhost:8080 and returns the response. */
	public static MockHttpServletResponse send(FilterMain filterMain, String method, String uri, String query,
			String body) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest(method, uri);
		req.setServerName("localhost");
		req.setServerPort(8080);
		req.addHeader("Host", "localhost:8080");
		if (query != null) {
			req.setQueryString(query);
			for (String kv : query.split("&")) {
				String[] p = kv.split("=", 2);
				req.addParameter(p[0], p.length > 1 ? p[1] : "");
			}
		}
		if (body != null) {
			req.setContentType("application/json");
			req.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletResponse res = new MockHttpServletResponse();
		res.setCharacterEncoding("UTF-8");
		filterMain.doFilter(req, res, (rq, rs) -> {
			throw new AssertionError("FilterMain passed " + uri + " on to the chain");
		});
		return res;
	}

	/** The texts of the notifications shown so far. */
	public static String avisos() {
		StringBuilder sb = new StringBuilder();
		for (com.vaadin.flow.component.notification.Notification n : com.github.mvysny.kaributesting.v10.NotificationsKt.getNotifications()) {
			n.getChildren().forEach(c -> sb.append(c.getElement().getProperty("innerHTML", "")).append('\n'));
		}
		return sb.toString();
	}

	/** Waits up to 15 s for an @Async job's effect. */
	public static <T> T await(Callable<T> check) throws Exception {
		long fim = System.currentTimeMillis() + 15_000;
		T v = check.call();
		while ((v == null || Boolean.FALSE.equals(v)) && System.currentTimeMillis() < fim) {
			Thread.sleep(200);
			v = check.call();
		}
		return v;
	}
}
