/*
 * UI test for the schedule calendar and its export. It saves an order for structure user 1 with a
 * newly created client and attaches a notification for today at 14:30. It then opens the schedule
 * route as master and finds the calendar entry whose title starts with the order number. Start and
 * end are converted in the calendar's own time zone before they are compared. Finally, the export
 * dialog's link is downloaded and scanned for a row whose first cell holds that number.
 */
package br.com.quabedex.app.features.schedule;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.features.marketing.AreaKaribuTest;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.marketing.AreaTestSupport;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacao;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacaoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacaoQuem;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoNotificacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoService;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Anchor;

import java.io.ByteArrayInputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.stefan.fullcalendar.Entry;
import org.vaadin.stefan.fullcalendar.FullCalendar;

/**
 * Agenda (job 23): an activity notification shows as a one-hour entry and the month export lists
 * it.
 */
class ScheduleTest extends AreaKaribuTest {

	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private PedidoNotificacaoService notificacaoService;

	@Test
	void notificacaoApareceComoEntradaDeUmaHoraEEntraNaExportacao() throws Exception {
		EstruturaUsuario eu = estruturaUsuarioService.getById(1L);
		Pedido p = new Pedido();
		p.setEstruturaUsuario(eu);
		p.setCliente(clienteService.getAndCreateCliente(eu, AreaTestSupport.cnpj()));
		p.setPedidoTipo(PedidoTipoEnum.COMERCIAL);
		p.setComplementos("agenda");
		// The returned order is used from here on, since the number read below comes from it.
		p = pedidoService.salvar(p);
		PedidoNotificacao pn = new PedidoNotificacao();
		pn.setPedido(p);
		pn.setEstruturaUsuario(eu);
		pn.setData(LocalDate.now());
		// A notification at 14:30 today, so the entry must start then and end an hour later, at
		// 15:30.
		pn.setHora(LocalTime.of(14, 30));
		pn.setObservacao("Ligar de novo");
		pn.setTipo(PedidoNotificacaoEnum.NOTIFICACAO);
		pn.setQuem(PedidoNotificacaoQuem.ME_NOTIFICAR);
		pn.setNotificada(true);
		notificacaoService.save(pn);
		String numero = String.valueOf(p.getNumero());

		loginMaster();
		UI.getCurrent().navigate("schedule");
		FullCalendar calendar = _get(FullCalendar.class);
		// The space after the number keeps, for example, #12 from matching an entry for #123.
		Entry entry = calendar.getEntries().stream().filter(e -> e.getTitle().startsWith("Atividade #" + numero + " ")).findFirst()
				.orElseThrow(() -> new AssertionError("no calendar entry"));
		// Entry times are instants, so they are converted in the calendar's zone before comparing
		// them with local times.
		ZoneId zona = calendar.getTimezone().getZoneId();
		assertEquals(LocalDate.now().atTime(14, 30), LocalDateTime.ofInstant(entry.getStart(), zona));
		assertEquals(LocalDate.now().atTime(15, 30), LocalDateTime.ofInstant(entry.getEnd(), zona));

		_click(_get(Button.class, s -> s.withText("Exportar")));
		Anchor link = _get(_get(DownloadDialog.class), Anchor.class);
		assertTrue(exportadoCom(numero, AreaTestSupport.download(link)), "the month export lists the activity");
	}

	/** Whether the export has a row whose first cell is the activity number. */
	private static boolean exportadoCom(String numero, byte[] xlsx) throws Exception {
		try (XSSFWorkbook wb = new XSSFWorkbook(new ByteArrayInputStream(xlsx))) {
			for (Row row : wb.getSheet("Exportacao")) {
				// Row 0 is the header, so only later rows are checked, and rows with no first cell
				// are skipped.
				if (row.getRowNum() > 0 && row.getCell(0) != null && numero.equals(row.getCell(0).getStringCellValue())) {
					return true;
				}
			}
		}
		return false;
	}
}
