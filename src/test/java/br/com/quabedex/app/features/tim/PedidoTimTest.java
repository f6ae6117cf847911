/*
 * Builds an order linked to a carrier number with ProducaoFixture, writes a one-row workbook in
 * memory and imports it through PedidoTimService. The outcome is awaited through the notification
 * the import writes for the user. The test then checks the order's etapa and its operator date
 * through jdbc.
 */
package br.com.quabedex.app.features.tim;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.producaopainel.ProducaoFixture;
import br.com.quabedex.app.features.tim.service.PedidoTimService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static br.com.quabedex.app.features.producaopainel.ProducaoFixture.aguardar;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * TIM order update (job 18): a spreadsheet row moves the order linked to its number, when the
 * document matches, to the etapa of its status, dated with the row's date.
 */
class PedidoTimTest extends KaribuTest {

	@Autowired
	private PedidoTimService service;

	@Autowired
	private PedidoService pedidoService;

	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void planilhaMoveOPedidoVinculadoParaOStatus() throws Exception {
		// Uses structure 2 with its setup records; sufixo keeps the order numbers unique.
		ProducaoFixture f = new ProducaoFixture(ctx).estrutura(2L).cadastros();
		Pedido p = f.pedido("P" + f.sufixo, LocalDate.now());
		// The spreadsheet refers to the order by this linked number, not by its own number.
		p.setNumeroPedidoVinculado("T" + f.sufixo);
		pedidoService.salvar(p);
		// Two days back, so the stored date can only have come from the row, not from today's
		// date.
		LocalDate data = LocalDate.now().minusDays(2);

		byte[] planilha;
		try (Workbook xls = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet aba = xls.createSheet("Pedidos");
			// Row 0 is a header; the data row follows it.
			aba.createRow(0).createCell(0).setCellValue("Pedido");
			Row r = aba.createRow(1);
			// Columns used: A (0) linked number, C (2) the client's document, M (12) the date as
			// dd/MM/yyyy text, and O (14) the status label.
			r.createCell(0).setCellValue("T" + f.sufixo);
			r.createCell(2).setCellValue(p.getCliente().getCpfCnpj());
			r.createCell(12).setCellValue(data.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
			r.createCell(14).setCellValue("Concluído");
			xls.write(out);
			planilha = out.toByteArray();
		}
		// The effects are read later through a polled notification, so they may arrive after this
		// call returns.
		service.importarArquivos(f.eu, new ByteArrayInputStream(planilha), "xlsx");

		// aguardar keeps querying until the list is not empty and then returns it; the first
		// message is used.
		String aviso = aguardar(() -> jdbc.queryForList("select mensagem from notificacoes where estrutura_usuario_id=? "
				+ "and assunto='Atualizacao Pedidos TIM'", String.class, f.eu.getId()), l -> !l.isEmpty()).get(0);
		assertTrue(aviso.contains("movimentado para Concluído"), aviso);
		// The row's status label "Concluído" must end up as the etapa named "CONCLUIDO".
		assertEquals("CONCLUIDO", jdbc.queryForObject("select pe.nome from pedido p join pedido_etapa pe on "
				+ "pe.id=p.pedido_etapa_id where p.id=?", String.class, p.getId()));
		// The dd/MM/yyyy date carries no time, so it is stored as midnight of that day.
		assertEquals(data.atStartOfDay(), jdbc.queryForObject("select data_hora_operadora from pedido where id=?",
				LocalDateTime.class, p.getId()));
	}
}
