/*
 * Drives ImportacoesService.importarArquivos with in-memory CSV text and checks the database rows
 * it leaves. importar encodes the text in the given charset and starts the import. It then polls
 * the notificacoes table until the user's import notification appears and returns that message. A
 * ProducaoFixture built before each test supplies the estrutura, the user and a unique sufixo that
 * keeps order numbers and product names apart across runs. One test edits a column position
 * through the import-mapping screen with Karibu and restores it in finally.
 */
package br.com.quabedex.app.features.importacoes;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.importacoes.model.Importacoes;
import br.com.quabedex.app.features.importacoes.model.ImportacoesCampoEnum;
import br.com.quabedex.app.features.importacoes.model.ImportacoesTipoEnum;
import br.com.quabedex.app.features.importacoes.service.ImportacoesService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.producaopainel.ProducaoFixture;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasLabel;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.vaadin.crudui.crud.impl.GridCrud;

import static br.com.quabedex.app.features.producaopainel.ProducaoFixture.aguardar;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Vivo imports (jobs 13-15) with the seeded column mapping, which the master's screen lists per
 * tipo and edits: an order file creates the order,
 * its item, product and NOVO solicitation; a status file moves an order to the etapa of its
 * highest revision, whatever the case and accents of the status text.
 */
class ImportacaoVivoTest extends KaribuTest {

	/**
	 * Semicolon-separated header of the order file. Its column order has to match the positions in
	 * the seeded mapping; the reordered header in arquivoComCabecalhoForaDoMapeamentoNaoImporta is
	 * refused.
	 */
	private static final String CABECALHO_MOVEL = "NRO_PEDIDO;NRO_COTACAO;CPF_CNPJ;NOME_CLIENTE;STATUS_PEDIDO;DATA_INPUT;"
			+ "DATA_ATUALIZACAO;NOME_CONSULTOR;CNPJ_FRESH;NUMERO_LINHA;DDD;PLANO;TIPO_SOLICITACAO;QUANTIDADE;STATUS_LINHA;"
			+ "VALOR_NEGOCIADO;APARELHO;VALOR_APARELHO;OPERADORA_DOADORA;PORTABILIDADE;MIGRACAO;SERVICO_INTERNET;NRO_ORDEM;"
			+ "NOTA_FISCAL;ADABAS;DATA_DESCONEXAO";

	@Autowired
	private ImportacoesService importacoesService;

	@Autowired
	private PedidoEtapaService etapaService;

	@Autowired
	private JdbcTemplate jdbc;

	private ProducaoFixture f;

	@BeforeEach
	void estrutura() {
		// A fresh fixture per test gives a new sufixo, so numbers such as "M" plus sufixo don't
		// collide with rows from earlier runs.
		f = new ProducaoFixture(ctx).estrutura();
	}

	@Test
	void importacaoDePedidosCriaPedidoItemEProduto() {
		String numero = "M" + f.sufixo;
		String linha = linhaMovel(numero);
		// The file is the header plus one data row, encoded as ISO-8859-1, so the accent in "Em
		// Análise" is sent as a single byte.
		importar(CABECALHO_MOVEL + "\n" + linha + "\n", StandardCharsets.ISO_8859_1, ImportacoesTipoEnum.VIVO_MOVEL);

		Map<String, Object> item = jdbc.queryForMap("select pe.nome etapa, pr.nome produto, s.nome solicitacao, "
				+ "i.quantidade, i.valor_unitario, i.numero from pedido p join pedido_etapa pe on pe.id=p.pedido_etapa_id "
				+ "join pedido_item i on i.pedido_id=p.id join produto pr on pr.id=i.produto_id "
				+ "join pedido_item_solicitacao s on s.id=i.pedido_item_solicitacao_id where p.numero=?", numero);
		// The status text "Em Análise" lands on the stage named EM ANALISE, in upper case without
		// the accent.
		assertEquals("EM ANALISE", item.get("etapa"));
		assertEquals("Plano " + f.sufixo, item.get("produto"));
		assertEquals("NOVO", item.get("solicitacao"));
		// QUANTIDADE "2" and VALOR_NEGOCIADO "49,90", written with a decimal comma, must be stored
		// as 2 and 49.90.
		assertEquals(2, ((Number) item.get("quantidade")).intValue());
		assertEquals(49.90, ((Number) item.get("valor_unitario")).doubleValue(), 0.001);
		// The line number column becomes the item's numero.
		assertEquals("11999990000", item.get("numero"));
	}

	@Test
	void arquivoComFimDeLinhaCrlfImporta() {
		String numero = "R" + f.sufixo;
		String linha = linhaMovel(numero);
		String mensagem = importar(CABECALHO_MOVEL + "\r\n" + linha + "\r\n", StandardCharsets.ISO_8859_1,
				ImportacoesTipoEnum.VIVO_MOVEL);
		// With CRLF endings, the trailing carriage return must not break the header match; a
		// mismatch would give the "Arquivo inválido" message and no order.
		assertTrue(!mensagem.contains("Arquivo inválido"), mensagem);
		assertEquals(1, jdbc.queryForObject("select count(*) from pedido where numero=?", Integer.class, numero));
	}

	private String linhaMovel(String numero) {
		String hoje = LocalDate.now().toString();
		// The fields follow CABECALHO_MOVEL in order: order number, empty quote number, CNPJ,
		// client, status, today's date twice, consultant, flag, line number, DDD, a plan named
		// after the sufixo, request type, quantity 2, line status and value with a decimal comma.
		// The remaining columns stay mostly empty.
		return numero + ";;" + ProducaoFixture.cnpj() + ";ACME;Em Análise;" + hoje + ";" + hoje
				+ ";Joao;S;11999990000;11;Plano " + f.sufixo + ";Alta;2;Ativa;49,90;;;;;N;;;;;";
	}

	@Test
	void arquivoComCabecalhoForaDoMapeamentoNaoImporta() {
		String numero = "X" + f.sufixo;
		// Swaps the first two header columns so the header no longer fits the mapping. The data
		// row is short because the file should be refused on its header.
		String mensagem = importar(CABECALHO_MOVEL.replace("NRO_PEDIDO;NRO_COTACAO", "NRO_COTACAO;NRO_PEDIDO") + "\n"
				+ numero + ";;" + ProducaoFixture.cnpj() + ";ACME;Em Análise\n", StandardCharsets.ISO_8859_1,
				ImportacoesTipoEnum.VIVO_MOVEL);
		assertTrue(mensagem.contains("Arquivo inválido"), mensagem);
		// A refused header must create no order.
		assertEquals(0, jdbc.queryForObject("select count(*) from pedido where numero=?", Integer.class, numero));
	}

	@Test
	void importacaoDeStatusLevaAEtapaDaMaiorRevisao() {
		Pedido p = pedidoComEtapasDeStatus("S");

		// Two UTF-16 rows for the same order: revision 2 says Concluído and revision 1 says
		// cancelado. The highest revision must win even though it comes first, and the mixed case
		// and accents must still match the stages.
		String mensagem = importar("NRO_PEDIDO,STATUS_PEDIDO,REVISION\n" + p.getNumero() + ",Concluído,2\n" + p.getNumero()
				+ ",cancelado,1\n", StandardCharsets.UTF_16, ImportacoesTipoEnum.VIVO_MOVEL_STATUS);

		// The message names the order with the normalized stage CONCLUIDO, without the accent.
		assertTrue(mensagem.contains(p.getNumero() + " CONCLUIDO Atualizado"), mensagem);
		assertEquals("CONCLUIDO", jdbc.queryForObject("select pe.nome from pedido p join pedido_etapa pe on "
				+ "pe.id=p.pedido_etapa_id where p.id=?", String.class, p.getId()));
	}

	@Test
	void importacaoDeStatusComFimDeLinhaCrlf() {
		Pedido p = pedidoComEtapasDeStatus("T");

		// Same rows in reverse order and with CRLF, so the result depends on the revision, not on
		// row order.
		String mensagem = importar("NRO_PEDIDO,STATUS_PEDIDO,REVISION\r\n" + p.getNumero() + ",cancelado,1\r\n"
				+ p.getNumero() + ",Concluído,2\r\n", StandardCharsets.UTF_16, ImportacoesTipoEnum.VIVO_MOVEL_STATUS);

		assertTrue(mensagem.contains(p.getNumero() + " CONCLUIDO Atualizado"), mensagem);
	}

	@Test
	@SuppressWarnings("unchecked")
	void telaDeColunasListaOsCamposDoTipoEGravaAPosicao() {
		// The REVISION mapping row of the quote-status tipo. Its position is kept so finally can
		// restore it, because the edit is committed and other tests read the same mapping.
		Importacoes revisao = importacoesService.getByTipo(ImportacoesTipoEnum.VIVO_COTACAO_STATUS).stream()
				.filter(i -> i.getCampo() == ImportacoesCampoEnum.REVISION).findFirst().orElseThrow();
		int posicao = revisao.getPosicao();
		try {
			loginMaster();
			UI.getCurrent().navigate("importacao-cadastro");
			_setValue(_get(ComboBox.class, spec -> spec.withLabel("Tipo Importação")), ImportacoesTipoEnum.VIVO_COTACAO_STATUS);
			Grid<Importacoes> grid = _get(Grid.class);
			// The chosen tipo is expected to list exactly three mapped columns.
			assertEquals(3, GridKt._size(grid));

			grid.select(GridKt._findAll(grid).stream().filter(i -> i.getId().equals(revisao.getId())).findFirst().orElseThrow());
			_click(_get(GridCrud.class).getUpdateButton());
			Dialog form = _get(Dialog.class);
			HasValue<?, Object> campo = (HasValue<?, Object>) _find(form, Component.class).stream()
					.filter(c -> c instanceof HasLabel l && "Posicao".equalsIgnoreCase(l.getLabel())).findFirst().orElseThrow();
			// The Posicao field may hold text or a number, so the new value is given in the type
			// the field already holds; a position of 2 becomes 9.
			campo.setValue(campo.getValue() instanceof String ? String.valueOf(posicao + 7) : (Object) (posicao + 7));
			// The first form button whose text does not start with "cancel" is taken as the save
			// button.
			_click(_find(form, Button.class).stream().filter(b -> !b.getText().toLowerCase().startsWith("cancel"))
					.findFirst().orElseThrow());

			assertEquals(posicao + 7, jdbc.queryForObject("select posicao from importacoes where id=?", Integer.class,
					revisao.getId()));
		} finally {
			// Restores the original position even when an assertion above failed.
			revisao.setPosicao(posicao);
			importacoesService.save(revisao);
		}
	}

	/** Runs the import as the Vivo order screen does and returns the notification it ends with. */
	/** An activity of today with the two stages a status file can name, Concluído and Cancelado. */
	private Pedido pedidoComEtapasDeStatus(String prefixo) {
		// Loads the fixture's base records before f.pedido creates the order dated today.
		f.cadastros();
		Pedido p = f.pedido(prefixo + f.sufixo, LocalDate.now(), 1, "10");
		// Makes sure stages named Concluído and Cancelado exist in the fixture's estrutura, so the
		// status rows have stages to match.
		etapaService.getAndCreate(f.estrutura, "Concluído", f.origem, PedidoTipoEnum.COMERCIAL);
		etapaService.getAndCreate(f.estrutura, "Cancelado", f.origem, PedidoTipoEnum.COMERCIAL);
		return p;
	}

	private String importar(String conteudo, Charset charset, ImportacoesTipoEnum tipo) {
		// The outcome is read from the notification, not from a return value. aguardar polls the
		// query until the list is non-empty, and the first message is returned.
		importacoesService.importarArquivos(f.eu, new ByteArrayInputStream(conteudo.getBytes(charset)), "text/csv", tipo,
				false);
		return aguardar(() -> jdbc.queryForList("select mensagem from notificacoes where estrutura_usuario_id=? and "
				+ "assunto='Atualização Pedidos Vivo'", String.class, f.eu.getId()), l -> !l.isEmpty()).get(0);
	}
}
