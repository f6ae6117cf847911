/*
 * Drives the dashboard summary through real services: a fixture builds an estrutura, its
 * cadastros, a panel and an order, and the cron request sent through FilterMain rebuilds
 * producao_painel_resumo. The test then moves the order to the last day of an earlier month, once
 * through PedidoItemService and once through ProducaoPainelResumoDatasService. Finally it asks
 * ProducaoPainelResumoService for that month's detail, filtered to the panel's first column and
 * line. The rebuild and the detail both finish in the background, so each result is polled with
 * aguardar.
 */
package br.com.quabedex.app.features.dashboard;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.config.FilterMain;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoItemService;
import br.com.quabedex.app.features.producaopainel.ProducaoFixture;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPainelDetalhamentoDTO;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainelBox;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelResumoDatasService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelResumoService;
import br.com.quabedex.commons.datetime.DateTimeUtil;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static br.com.quabedex.app.features.producaopainel.ProducaoFixture.aguardar;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Dashboard summary (jobs 22, 23, 26): the cron rebuild writes the summary rows of the orders
 * updated in its window, a date shift stamps them with the chosen day, and a month's read takes
 * rows of any hour of its last day.
 */
class DashboardResumoTest extends KaribuTest {

	@Autowired
	private FilterMain filterMain;

	@Autowired
	private JdbcTemplate jdbc;

	@Autowired
	private PedidoItemService pedidoItemService;

	@Autowired
	private ProducaoPainelResumoDatasService datasService;

	@Autowired
	private ProducaoPainelResumoService resumoService;

	@Test
	void cronReconstroiOResumoEODetalhamentoDoMesIncluiOUltimoDia() throws Exception {
		ProducaoFixture f = new ProducaoFixture(ctx).estrutura().cadastros();
		f.painel("Dash " + f.sufixo, true);
		Pedido p = f.pedido("D" + f.sufixo, LocalDate.now(), 2, "10");

		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/cron-resource");
		req.addHeader("Host", "localhost:8080");
		// Without the cron header FilterMain refuses the cron resource, as EmailTest's
		// unauthorised case shows; cron-job names the summary rebuild.
		req.addHeader("X-Appengine-Cron", "true");
		req.setParameter("cron-job", "PRODUCAO_PAINEL_RESUMO");
		filterMain.doFilter(req, new MockHttpServletResponse(), new MockFilterChain());

		// Polls until the summary holds at least one row for the order, since sum() returns null
		// when there are none.
		Double valor = aguardar(() -> jdbc.queryForObject(
				"select sum(valor) from producao_painel_resumo where pedido_id=?", Double.class, p.getId()), v -> v != null);
		// With the fixture's arguments 2 and "10" the order's summary value is expected to total
		// 20.0.
		assertEquals(20.0, valor, 0.001);

		// From now, going back one month, then to day 1, then back a day gives the last day of the
		// month two before the current one.
		LocalDate ultimoDia = LocalDate.now().minusMonths(1).withDayOfMonth(1).minusDays(1);
		pedidoItemService.updateData(p.getId(), ultimoDia);
		// updateData is expected to carry the new date into the summary row at midnight of that
		// day.
		assertEquals(ultimoDia.atStartOfDay(), jdbc.queryForObject(
				"select data_atualizacao from producao_painel_resumo where pedido_id=?", LocalDateTime.class, p.getId()));

		// Moving the time to 15:00 on that last day checks that the month's read still takes rows
		// from late hours of its final day.
		datasService.atualizarDatas(p.getId(), ultimoDia.atTime(15, 0));
		ProducaoPainelBox box = new ProducaoPainelBox();
		box.setFilas(f.painel.getProducaoColunas().iterator().next().getId().toString());
		box.setGrupos(f.painel.getProducaoLinhas().iterator().next().getId().toString());
		AtomicReference<List<ProducaoPainelDetalhamentoDTO>> det = new AtomicReference<>();
		// The detail arrives through the callback, possibly on another thread, so it is stored in
		// an AtomicReference that the next line polls.
		resumoService.getDetalhamento(f.eu, box, null, DateTimeUtil.getMesAno(ultimoDia), d -> det.set(d.getDetalhamento()));
		List<ProducaoPainelDetalhamentoDTO> linhas = aguardar(det::get, d -> d != null);
		assertEquals(1, linhas.size());
		assertEquals(p.getNumero(), linhas.get(0).getNumero());
	}
}
