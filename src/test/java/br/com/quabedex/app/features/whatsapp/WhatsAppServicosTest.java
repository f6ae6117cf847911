/*
 * Exercises the WhatsApp services end to end against the running database, storage and the
 * provider service at localhost:8093. It covers the has-WhatsApp lookup with its stored answers
 * and the Forcar screen, and the batch lookup that writes a spreadsheet and debits credits. It
 * also covers login codes sent through the service account, per-attendant message polling and
 * audio transcription from the chat. Asynchronous work is awaited with aguardar, which polls only
 * up to the given seconds and then returns silently, so each wait is followed by a query or
 * assertion that fails if the work never finished. State is shared through the database, so each
 * test makes its own numbers, users, accounts or keys.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.shared.service.TranscricaoAudioService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.usuario.model.UsuarioConfirmacaoTipoEnvioEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioConfirmacaoService;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppContentTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppControle;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagemTipoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppCheckMessage;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppControleService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMensagemService;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.TextArea;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 24 (has-WhatsApp check and "Forcar"), 31 (polling per attendant), 33 (codes by WhatsApp) and the
 * transcription of a WhatsApp audio in the chat.
 */
class WhatsAppServicosTest extends WhatsTestSupport {

	@Autowired
	private WhatsAppHaveService haveService;
	@Autowired
	private WhatsAppCheckMessage checkMessage;
	@Autowired
	private WhatsAppControleService controleService;
	@Autowired
	private WhatsAppMensagemService mensagemService;

	/**
	 * Reads the stored have flag of a number as kept in whatsapp_have, the full number with 55.
	 * Spring's queryForObject throws when no row matches, so this is only called after a lookup
	 * has stored one.
	 */
	private Boolean temNoBanco(String numero) {
		return jdbc.queryForObject("select have from whatsapp_have where numero = ?", Boolean.class, numero);
	}

	@Test
	void temWhatsappPerguntaAoProvedorGuardaEForcarRenova() throws Exception {
		// numeroNovo gives 55119 plus eight digits, and keeping only those eight digits after 5511
		// drops the mobile 9. For example, 5511912345678 becomes 551112345678, a landline shape
		// that the lookup answers false.
		String celular = numeroNovo();
		String fixo = "5511" + celular.substring(5, 13);
		// The mobile is passed without its 55, yet its row is then found under the full number, so
		// have stores it with the country code.
		assertTrue(haveService.have(celular.substring(2)));
		assertFalse(haveService.have(fixo));
		assertEquals(Boolean.TRUE, temNoBanco(celular));
		assertEquals(Boolean.FALSE, temNoBanco(fixo));

		// the stored answer is used while it exists
		jdbc.update("update whatsapp_have set have = 0 where numero = ?", celular);
		// With the stored row flipped to 0 the answer turns false, which shows the provider was
		// not asked again.
		assertFalse(haveService.have(celular));

		entrar();
		UI.getCurrent().navigate(WhatsAppHaveView.class);
		// The number box is picked by its 400px height. Forcar must ask again and overwrite the
		// stored 0, which the TRUE read back at the end proves.
		_setValue(_get(TextArea.class, spec -> spec.withPredicate(t -> "400px".equals(t.getHeight()))), celular);
		_click(_get(Button.class, spec -> spec.withText("Forcar")));
		assertTrue(notificacoes().contains("Finalizado"));
		assertEquals(Boolean.TRUE, temNoBanco(celular));
	}

	@Test
	void loteDeNumerosGeraPlanilhaEDebitaCadaConsulta() throws Exception {
		// The LinkedHashSet keeps the mobile first and the landline second. processarLote works in
		// the background, so the test polls whatsapp_have_file for up to 20 seconds until the file
		// row reaches FINALIZADO.
		EstruturaUsuario eu = novoUsuario("lote");
		String celular = numeroNovo(), fixo = "5511" + celular.substring(5, 13), nome = "T1-" + unico() + ".xlsx";
		ctx.getBean(br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveExportService.class)
				.processarLote(eu, nome, new java.util.LinkedHashSet<>(List.of(celular, fixo)));
		aguardar(() -> "FINALIZADO".equals(jdbc.queryForList("select status_analise from whatsapp_have_file where nome_arquivo = ?",
				String.class, nome).stream().findFirst().orElse(null)), 20);
		// The spreadsheet is fetched from storage by its hash_arquivo key. Row 0 of sheet
		// Exportacao is the header, and each other row maps column A, the number, to column B, SIM
		// or NÃO.
		String hash = jdbc.queryForObject("select hash_arquivo from whatsapp_have_file where nome_arquivo = ? and status_analise = 'FINALIZADO'",
				String.class, nome);
		java.util.Map<String, String> linhas = new java.util.HashMap<>();
		try (org.apache.poi.ss.usermodel.Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(StorageUtil.getObject(hash))) {
			for (org.apache.poi.ss.usermodel.Row row : wb.getSheet("Exportacao")) {
				if (row.getRowNum() > 0) {
					linhas.put(row.getCell(0).getStringCellValue(), row.getCell(1).getStringCellValue());
				}
			}
		}
		assertEquals(java.util.Map.of(celular, "SIM", fixo, "NÃO"), linhas);
		// Each lookup is debited once as a credits row of -0.10 whose ocorrencia starts with
		// "Consulta Whats". Casting to char and then setScale(2) lets a stored -0.1000 compare as
		// -0.10, and setScale throws if nonzero digits past two decimals would be lost.
		assertEquals(List.of("-0.10", "-0.10"), jdbc.queryForList("select cast(valor as char) from creditos where estrutura_usuario_id = ? "
				+ "and ocorrencia like 'Consulta Whats %'", String.class, eu.getId()).stream().map(v -> new java.math.BigDecimal(v)
						.setScale(2).toPlainString()).toList());
	}

	@Test
	void erroDeUmNumeroDoLoteFicaNaSuaLinhaEOSeguinteVemDepois() throws Exception {
		EstruturaUsuario eu = novoUsuario("loteErro");
		String semResposta = numeroNovo(), celular = numeroNovo(), nome = "T2-" + unico() + ".xlsx";
		// a stored lookup without an answer fails after its row was created
		jdbc.update("insert into whatsapp_have (numero, data_hora) values (?, now())", semResposta);
		ctx.getBean(br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveExportService.class)
				.processarLote(eu, nome, new java.util.LinkedHashSet<>(List.of(semResposta, celular)));
		aguardar(() -> "FINALIZADO".equals(jdbc.queryForList("select status_analise from whatsapp_have_file where nome_arquivo = ?",
				String.class, nome).stream().findFirst().orElse(null)), 20);
		// The file still reaches FINALIZADO with a failing number in it, so one failure does not
		// stop the batch.
		String hash = jdbc.queryForObject("select hash_arquivo from whatsapp_have_file where nome_arquivo = ?", String.class, nome);
		List<String> colunaB = new java.util.ArrayList<>();
		try (org.apache.poi.ss.usermodel.Workbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook(StorageUtil.getObject(hash))) {
			for (org.apache.poi.ss.usermodel.Row row : wb.getSheet("Exportacao")) {
				if (row.getRowNum() > 0) {
					// A row with no column B cell counts as an empty string instead of failing on
					// null.
					colunaB.add(row.getCell(1) == null ? "" : row.getCell(1).getStringCellValue());
				}
			}
		}
		// Three data rows are expected: the second holds the uncharged-error text of the number
		// stored without an answer, and the third holds the SIM of the mobile that follows it.
		assertEquals(3, colunaB.size(), colunaB.toString());
		assertTrue(colunaB.get(1).startsWith("Erro, esta consulta não foi cobrada"), colunaB.toString());
		assertEquals("SIM", colunaB.get(2));
	}

	@Test
	void codigoPorWhatsappChegaAoCelularPelaContaDeServico() throws Exception {
		EstruturaUsuario eu = novoUsuario("codigo");
		String celular = numeroNovo();
		// The user's celular is saved without 55, while the wait below looks for the full number
		// in the service account's messages, so the sender adds the country code.
		jdbc.update("update usuario set celular = ? where id = ?", celular.substring(2), eu.getUsuario().getId());
		ctx.getBean(UsuarioConfirmacaoService.class).sendForLogin(eu.getUsuario().getLogin(), UsuarioConfirmacaoTipoEnvioEnum.WHATSAPP);

		aguardar(() -> {
			try {
				return moorseMensagens("servico").contains(celular);
			} catch (Exception e) {
				// A failed read of the message list counts as not arrived yet, so the wait keeps
				// polling until its 20 seconds pass.
				return false;
			}
		}, 20);
		String codigo = jdbc.queryForObject("select codigo_gerado from usuario_confirmacao where estrutura_usuario_id = ?",
				String.class, eu.getId());
		// One sent message must go to the mobile with the generated code in square brackets.
		// Matches are ORed over all messages, so their order and any other messages do not matter.
		JSONArray enviadas = new JSONArray(moorseMensagens("servico"));
		boolean achou = false;
		for (int i = 0; i < enviadas.length(); i++) {
			achou |= enviadas.getJSONObject(i).getString("to").equals(celular)
					&& enviadas.getJSONObject(i).getString("text").contains("[" + codigo + "]");
		}
		assertTrue(achou, enviadas.toString());
	}

	@Test
	void atendenteQueSaiParaSoOProprioPolling() throws Exception {
		WhatsAppAtendimento waA = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		WhatsAppAtendimento waB = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		EstruturaUsuario a = novoUsuario("pollA"), b = novoUsuario("pollB");
		waA.setAtendente(a);
		waB.setAtendente(b);
		waA = atendimentoService.save(waA);
		waB = atendimentoService.save(waB);
		// The callbacks run on polling threads while the test thread reads these lists, hence the
		// copy-on-write lists.
		List<Long> avisosA = new CopyOnWriteArrayList<>(), avisosB = new CopyOnWriteArrayList<>();
		// Both attendants are attached before their polling starts. a is detached right after, and
		// the 6 second sleep gives its loop time to stop before any message exists.
		checkMessage.setDetachEu(a, false);
		checkMessage.setDetachEu(b, false);
		checkMessage.checkNewMessages(a, (WhatsAppControle c) -> avisosA.add(c.getWhatsappMensagem().getId()));
		checkMessage.checkNewMessages(b, (WhatsAppControle c) -> avisosB.add(c.getWhatsappMensagem().getId()));
		try {
			checkMessage.setDetachEu(a, true);
			Thread.sleep(6000);
			WhatsAppMensagem mA = recebida(waA), mB = recebida(waB);
			// b's callback must report its own message within 12 seconds, while a's list must
			// never get a's message.
			aguardar(() -> avisosB.contains(mB.getId()), 12);
			assertTrue(avisosB.contains(mB.getId()));
			assertFalse(avisosA.contains(mA.getId()));
		} finally {
			// Detaching both in finally keeps their polling from running on into later tests.
			checkMessage.setDetachEu(a, true);
			checkMessage.setDetachEu(b, true);
		}
	}

	/**
	 * Saves an incoming text message on the attendance, then records it through gravarNova as the
	 * control entry that polling hands to the callbacks. It returns the saved message so its id
	 * can be matched.
	 */
	private WhatsAppMensagem recebida(WhatsAppAtendimento wa) {
		WhatsAppMensagem m = new WhatsAppMensagem();
		m.setWhatsappAtendimento(wa);
		m.setContent("nova");
		m.setContentTipo(WhatsAppContentTipoEnum.TEXTO);
		m.setTipo(WhatsAppMensagemTipoEnum.RECEBIDA);
		m.setStatus(WhatsAppStatusEnum.RESPONDIDA);
		m.setDataHoraCriacao(LocalDateTime.now());
		m = mensagemService.saveMessage(m);
		controleService.gravarNova(m, m.getStatus());
		return m;
	}

	@Test
	void audioDoWhatsappTranscritoUmaVezEDepoisLidoDoBanco() throws Exception {
		String chave = "audio-" + unico() + ".ogg";
		// The four bytes of the Ogg capture pattern OggS plus 96 characters give 100 bytes, the
		// size the transcription reports as OGG_OPUS de 100 bytes.
		byte[] ogg = ("OggS" + "x".repeat(96)).getBytes(StandardCharsets.US_ASCII);
		StorageUtil.uploadObjectByteArray(chave, "audio/ogg", ogg);
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		WhatsAppMensagem m = new WhatsAppMensagem();
		m.setWhatsappAtendimento(wa);
		m.setContentTipo(WhatsAppContentTipoEnum.AUDIO);
		m.setTipo(WhatsAppMensagemTipoEnum.RECEBIDA);
		m.setStatus(WhatsAppStatusEnum.RESPONDIDA);
		// The storage key serves as the file URL and as the hash of the transcricao_audio row, so
		// the count and the later update find it by chave.
		m.setUrlFile(chave);
		m.setFileName(chave);
		m.setDataHoraCriacao(LocalDateTime.now());
		mensagemService.saveMessage(m);

		entrar();
		// The chat view is a Spring bean built for this attendance with create, and adding it to
		// the UI attaches it so its buttons can be clicked.
		WhatsAppConversaView chat = ctx.getBean(WhatsAppConversaView.class);
		chat.create(wa);
		UI.getCurrent().add(chat);
		_click(botao(chat, "Transcrição do áudio"));
		String primeira = texto(_get(Dialog.class));
		assertTrue(primeira.contains("OGG_OPUS de 100 bytes"), primeira);
		// The first click must store exactly one transcription row.
		assertEquals(1, jdbc.queryForObject("select count(*) from transcricao_audio where hash = ?", Integer.class, chave));
		_get(Dialog.class).close();

		// After the stored text is replaced, the second click shows the replaced text, so the
		// answer now comes from the database and the audio is not transcribed again.
		jdbc.update("update transcricao_audio set transcricao = 'texto guardado' where hash = ?", chave);
		_click(botao(chat, "Transcrição do áudio"));
		assertTrue(texto(_get(Dialog.class)).contains("texto guardado"));
		assertEquals("texto guardado", ctx.getBean(TranscricaoAudioService.class).get(chave).getTranscricao());
	}
}
