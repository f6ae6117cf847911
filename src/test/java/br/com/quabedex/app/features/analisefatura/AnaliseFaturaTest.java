package br.com.quabedex.app.features.analisefatura;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.analisefatura.model.AnaliseFatura;
import br.com.quabedex.app.features.analisefatura.model.BotTypeEnum;
import br.com.quabedex.app.features.analisefatura.model.StatusAnalise;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaBot;
import br.com.quabedex.app.features.analisefatura.service.AnaliseFaturaService;
import br.com.quabedex.app.features.bots.service.BotService;
import br.com.quabedex.app.features.cobranca.CobrancaTestSupport;
import br.com.quabedex.app.features.estrutura.model.Estrutura;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoCategoriaService;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.features.storage.StorageUtil;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.github.mvysny.kaributesting.v10.UploadKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Upload;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Invoice analysis (route "analise-fatura") through the Orbit stand-in: upload, the BOTFAT bot
 * started by the BOT_CHECK cron and by the bot console with an id, and the proposal "Reiniciar"
 * (gaps/cobranca.md jobs 1, 3, 7-9, 37).
 */
class AnaliseFaturaTest extends CobrancaTestSupport {

	@Autowired
	private AnaliseFaturaService analiseFaturaService;
	@Autowired
	private AnaliseFaturaBot analiseFaturaBot;
	@Autowired
	private BotService botService;
	@Autowired
	private ProdutoService produtoService;
	@Autowired
	private ProdutoCategoriaService produtoCategoriaService;

	private static Button button(Component parent, String textOrTooltip) {
		return _get(parent, Button.class, s -> s.withPredicate(b -> textOrTooltip.equals(b.getText())
				|| (b.getTooltip() != null && textOrTooltip.equals(b.getTooltip().getText()))));
	}

	/** A CLARO bill as TXT (the format the importer reads), unique by CNPJ and account. */
	static byte[] faturaTxt(String cnpj) {
		StringBuilder sb = new StringBuilder("CLIENTE TESTE - ").append(cnpj).append('\n');
		sb.append("Fatura de servicos\nVencimento: 10/01/2027\nValor: R$ 150,00\n");
		sb.append("Linha 11 98888-7777\nLinha 11 97777-6666\n");
		sb.append("Identificação para débito automático ").append(System.nanoTime() % 1_000_000_000L).append('\n');
		for (int i = 0; i < 6; i++) {
			sb.append("detalhe ").append(i).append('\n');
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private AnaliseFatura porCnpj(String cnpj) {
		Long id = jdbc.queryForObject("select max(id) from analise_fatura where cpf_cnpj=?", Long.class, cnpj);
		return analiseFaturaService.getById(id);
	}

	private int notificacoesDaAnalise(Long id) {
		return jdbc.queryForObject("select count(*) from notificacoes where assunto=?", Integer.class,
				"Finalizei análise da fatura #" + id);
	}

	@AfterEach
	void pararBots() {
		botService.deleteByProcessType(BotTypeEnum.BOTFAT);
		botService.deleteByProcessType(BotTypeEnum.BOTMARKETING);
	}

	/** Jobs 1, 8, 9, 37 / slip 6: upload, the cron's bot finishes it, the console's bot with an id analyses it once. */
	@Test
	void importacaoAnalisadaPeloBot() throws Exception {
		loginMaster();
		UI.getCurrent().navigate("analise-fatura");
		String cnpj = cnpj();
		UploadKt._upload(_get(Upload.class), "fatura.txt", "text/plain", faturaTxt(cnpj));
		_click(button(UI.getCurrent(), "Processar"));
		assertTrue(notifications().contains("OPERADORA: CLARO") || text(UI.getCurrent()).contains("OPERADORA: CLARO"));
		AnaliseFatura af = porCnpj(cnpj);
		assertEquals(StatusAnalise.AGUARDANDO, af.getStatusAnalise());
		assertTrue(StorageUtil.haveObject(af.getHashArquivoOriginal()));

		assertTrue(cron("BOT_CHECK").getBoolean("success"));
		waitUntil(() -> analiseFaturaService.getById(af.getId()).getStatusAnalise() == StatusAnalise.FINALIZADA, 120);
		assertTrue(StorageUtil.haveObject(af.getHashArquivoAnalisado()), "analysis file stored");
		assertEquals(1, notificacoesDaAnalise(af.getId()));

		// bot console: start BOTFAT with the id
		UI.getCurrent().navigate("oportunidade-start");
		Grid<?> bots = _get(Grid.class);
		assertTrue(GridKt._getFormattedRow(bots, 0).toString().contains("asyncDefault-BOTFAT"), GridKt._getFormattedRow(bots, 0).toString());
		_setValue(_get(NumberField.class, s -> s.withLabel("Id")), af.getId().doubleValue());
		_click(button(UI.getCurrent(), "Start"));
		_click(_get(ConfirmationDialog.class).getConfirm());
		waitUntil(() -> notificacoesDaAnalise(af.getId()) == 2, 90);
		Thread.sleep(25000);
		assertEquals(2, notificacoesDaAnalise(af.getId()), "analysed once more, not again and again");
		assertEquals(StatusAnalise.FINALIZADA, analiseFaturaService.getById(af.getId()).getStatusAnalise());
	}

	/** The bot without an Orbit session (its login or settings failed) ends the bill in ERRO, not PROCESSANDO. */
	@Test
	void semSessaoOrbitTerminaEmErro() throws Exception {
		waitUntil(() -> !botService.haveProcess(BotTypeEnum.BOTFAT), 60);
		AnaliseFatura af = analiseFaturaService.upload(master(), new ByteArrayInputStream(faturaTxt(cnpj())), "sem-sessao.txt");
		analiseFaturaBot.analisar(null, af);
		assertEquals(StatusAnalise.ERRO, analiseFaturaService.getById(af.getId()).getStatusAnalise());
	}

	/** Job 2: the master imports a bill from its link, as from an upload. */
	@Test
	void importacaoPeloLink() throws Exception {
		String cnpj = cnpj();
		String chave = "fatura-" + System.nanoTime() + ".txt";
		StorageUtil.uploadObjectByteArray(chave, faturaTxt(cnpj));
		loginMaster();
		UI.getCurrent().navigate("analise-fatura");
		_setValue(_get(TextField.class, s -> s.withLabel("NOME ARQUIVO GOOGLE STORAGE")),
				System.getenv("STORAGE_HOST") + "/download/storage/v1/b/" + StorageUtil.BUCKET + "/o/" + chave);
		_click(button(UI.getCurrent(), "Processar fatura"));
		AnaliseFatura af = porCnpj(cnpj);
		assertEquals(StatusAnalise.AGUARDANDO, af.getStatusAnalise());
		assertTrue(StorageUtil.haveObject(af.getHashArquivoOriginal()));
	}

	/** Job 1: an amount glued to "R$" ("Valor: R$150,00") is read as 150.00, the bill is not refused. */
	@Test
	void valorColadoAoCifrao() throws Exception {
		byte[] txt = new String(faturaTxt(cnpj()), StandardCharsets.ISO_8859_1).replace("R$ 150,00", "R$150,00")
				.getBytes(StandardCharsets.ISO_8859_1);
		AnaliseFatura af = analiseFaturaService.upload(master(), new ByteArrayInputStream(txt), "cifrao.txt");
		assertEquals(0, new BigDecimal("150.00").compareTo(af.getValorTotal()));
	}

	/** Job 7 / slip 7: "Reiniciar Proposta" creates the activity and keeps its link on the invoice. */
	@Test
	void reiniciarPropostaGuardaAtividade() throws Exception {
		String cnpj = cnpj();
		AnaliseFatura af = analiseFaturaService.upload(master(), new ByteArrayInputStream(faturaTxt(cnpj)), "reiniciar.txt");
		// a bot stopped by an earlier test ends within its 20 s pause; BOT_CHECK starts one only then
		waitUntil(() -> !botService.haveProcess(BotTypeEnum.BOTFAT), 60);
		assertTrue(cron("BOT_CHECK").getBoolean("success"));
		waitUntil(() -> analiseFaturaService.getById(af.getId()).getStatusAnalise() == StatusAnalise.FINALIZADA, 120);

		// the seed leaves acme's carrier type without its carrier, which the proposal reads; set for this test only
		jdbc.update("update estrutura_tipo set operadora='VIVO' where id=1 and operadora is null");
		// a plan large enough for every line, which the proposal picks by data use
		Estrutura acme = master().getEstrutura();
		Produto plano = produtoService.getAndCreate(null, acme, ProdutoOrigem.NEOCRM,
				produtoCategoriaService.getCategoriaGenerica(acme), "Plano Fatura " + cnpj, "teste");
		jdbc.update("update produto set quantos_megas=1000000, valor=99.90, ativo=1, aparece_proposta=1 where id=?", plano.getId());
		try {
			loginMaster();
			UI.getCurrent().navigate("analise-fatura");
			@SuppressWarnings("unchecked")
			Grid<Object> grid = _get(GridCrud.class).getGrid();
			Object linha = null;
			for (int i = 0; i < GridKt._size(grid) && linha == null; i++) {
				if (GridKt._getFormattedRow(grid, i).toString().contains(cnpj)) {
					linha = GridKt._get(grid, i);
				}
			}
			grid.select(linha);
			_click(button(UI.getCurrent(), "Criar proposta com base na fatura"));
			AnaliseFaturaAtividadeView proposta = _get(AnaliseFaturaAtividadeView.class);
			_click(button(proposta, "Reiniciar Proposta"));
			_click(_get(ConfirmationDialog.class).getConfirm());

			Long atividade = analiseFaturaService.getById(af.getId()).getAtividadeId();
			assertTrue(atividade != null && atividade > 0, "activity link saved");
			assertEquals(1, jdbc.queryForObject("select count(*) from pedido where id=?", Integer.class, atividade));
		} finally {
			jdbc.update("update estrutura_tipo set operadora=null where id=1");
			jdbc.update("update produto set ativo=0 where id=?", plano.getId());
		}
	}
}
