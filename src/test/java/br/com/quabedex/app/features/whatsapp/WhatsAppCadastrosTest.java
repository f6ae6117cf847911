/*
 * Drives the registration screens for reply categories, quick replies, sectors, attendants,
 * templates, blocked numbers and account editing through the Vaadin UI, then checks the rows they
 * leave in the database with JdbcTemplate. Each test logs in with entrar(), navigates by route or
 * view class, fills a form and clicks its save button, then queries the tables directly. Some
 * tests go on to open WhatsAppConversaView on an open atendimento to see the record's effect in
 * the chat. Setup and helpers (entrar, unico, novaConta, atendimentoAberto, botao, notificacoes,
 * jdbc, ctx) come from WhatsTestSupport.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.whatsapp.dto.WhatsAppFornecedorEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppResposta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppRespostaCategoria;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppTemplate;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.time.LocalTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 11 (block numbers), 18 (attendants), 19 (editing an account), 25 (reply categories), 26 (quick
 * replies), 27 (sectors) and 28 (templates), through their screens.
 */
class WhatsAppCadastrosTest extends WhatsTestSupport {

	/**
	 * Picks the first in-memory item of the combo box that matches the predicate and throws
	 * NoSuchElementException when none does, so a missing option fails the test here rather than
	 * at the later assertion.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T item(ComboBox<T> cb, java.util.function.Predicate<T> p) {
		return cb.getListDataView().getItems().filter(p).findFirst().orElseThrow();
	}

	/** Fills the GridCrud add form (one text field per label) and saves it. */
	private static void adicionarNoCrud(Map<String, String> campos) {
		_click(((GridCrud<?>) _get(GridCrud.class)).getAddButton());
		Dialog form = _get(Dialog.class);
		// Each label must match exactly one TextField inside the dialog or _get fails; with Map.of
		// the fill order is unspecified, which only matters if the form reacts to the order of
		// input.
		campos.forEach((label, valor) -> _setValue(_get(form, TextField.class, spec -> spec.withLabel(label)), valor));
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void categoriaERespostaProntaComEmojiChegamAoChat() throws Exception {
		entrar();
		String categoria = "Vendas " + unico();
		UI.getCurrent().navigate("cadastro-respostas-categoria");
		// The name carries unico() so the count below can expect exactly one row for it within
		// estrutura_id 1.
		adicionarNoCrud(Map.of("Nome", categoria));
		assertEquals(1L, jdbc.queryForObject("select count(*) from whatsapp_resposta_categoria where nome = ? and estrutura_id = 1",
				Long.class, categoria));

		UI.getCurrent().navigate("cadastro-respostas");
		_click(_get(Button.class, spec -> spec.withText("Adicionar")));
		Dialog form = _get(Dialog.class);
		ComboBox<WhatsAppRespostaCategoria> cb = _get(form, ComboBox.class, spec -> spec.withLabel("Categoria"));
		// The category just saved has to be in the combo's list, which it is only if this screen
		// loads categories after the save above.
		_setValue(cb, item(cb, c -> c.getNome().equals(categoria)));
		// The surrogate pair is one code point outside the Basic Multilingual Plane, used to test
		// how the reply text is stored and shown again.
		String texto = "Bom dia \uD83D\uDE00 " + unico();
		_setValue(_get(form, TextArea.class, spec -> spec.withLabel("Resposta")), texto);
		_setValue(_get(form, NumberField.class, spec -> spec.withLabel("Ordem")), 1d);
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));
		// The database holds the code point as a decimal HTML character reference, so the count
		// looks for that form rather than the raw text.
		String guardada = texto.replace("\uD83D\uDE00", "&#128512;");
		assertEquals(1L, jdbc.queryForObject("select count(*) from whatsapp_resposta where resposta = ?", Long.class, guardada));

		WhatsAppConversaView chat = ctx.getBean(WhatsAppConversaView.class);
		chat.create(atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE)));
		// The chat view is a Spring bean built by create(); it has to be attached to the current
		// UI before the Karibu locators can find its children.
		UI.getCurrent().add(chat);
		_click(botao(chat, "Respostas Prontas"));
		WhatsAppRespostaDialog respostas = _get(WhatsAppRespostaDialog.class);
		_click(botao(respostas, "Pesquisar"));
		Grid<WhatsAppResposta> grid = _get(respostas, Grid.class);
		// The dialog grid also holds the stored, reference-encoded text, so the row is found by
		// guardada, not by texto.
		WhatsAppResposta r = grid.getListDataView().getItems().filter(x -> x.getResposta().equals(guardada)).findFirst().orElseThrow();
		grid.select(r);
		_click(_get(respostas, Button.class, spec -> spec.withText("Selecionar")));
		// After selection the message box holds the original text with the emoji again, so the
		// reference is decoded on the way into the chat.
		assertEquals(texto, _get(chat, TextArea.class, spec -> spec.withId("txtMensagem")).getValue());
	}

	@Test
	@SuppressWarnings("unchecked")
	void setorEAtendenteCadastrados() {
		// The attendant user is created before login so it is already listed in the Usuário combo
		// when the form opens.
		EstruturaUsuario atendente = novoUsuario("atend");
		entrar();
		String setor = "Setor " + unico();
		UI.getCurrent().navigate("whatsapp-setores-view");
		_click(((GridCrud<?>) _get(GridCrud.class)).getAddButton());
		Dialog f = _get(Dialog.class);
		_setValue(_get(f, TextField.class, spec -> spec.withLabel("Nome")), setor);
		_setValue(_get(f, Checkbox.class, spec -> spec.withLabel("Ativo")), true);
		// Posicao is a TextField, so the position goes in as the string "1"; the query then
		// expects the numeric column posicao = 1.
		_setValue(_get(f, TextField.class, spec -> spec.withLabel("Posicao")), "1");
		_click(_get(f, Button.class, spec -> spec.withText("Salvar")));
		assertEquals(1L, jdbc.queryForObject("select count(*) from whatsapp_setores where nome = ? and ativo = 1 and posicao = 1 "
				+ "and estrutura_id = 1", Long.class, setor));

		UI.getCurrent().navigate("whatsapp-atendente-view");
		_click(botao(UI.getCurrent(), "Inserir novo Atendente"));
		WhatsAppAtendenteForm form = _get(WhatsAppAtendenteForm.class);
		ComboBox<HierarquiaDTO> cbUsuario = _get(form, ComboBox.class, spec -> spec.withLabel("Usuário"));
		// Users are matched by getEstruturaUsuarioId, since the combo holds HierarquiaDTO
		// projections rather than EstruturaUsuario entities.
		_setValue(cbUsuario, item(cbUsuario, h -> h.getEstruturaUsuarioId().equals(atendente.getId())));
		ComboBox<WhatsAppSetores> cbSetor = _get(form, ComboBox.class, spec -> spec.withLabel("Setor"));
		_setValue(cbSetor, item(cbSetor, s -> s.getNome().equals(setor)));
		_setValue(_get(form, Checkbox.class, spec -> spec.withLabel("Ativo")), true);
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));
		// The join proves the new attendant row is active and points at the sector created above,
		// looked up by the user's id.
		assertEquals(setor, jdbc.queryForObject("select s.nome from whatsapp_atendente a join whatsapp_setores s "
				+ "on s.id = a.whatsapp_setores_id where a.estrutura_usuario_id = ? and a.ativo = 1", String.class, atendente.getId()));
	}

	@Test
	void templateComCampoMostraTemCampos() {
		entrar();
		UI.getCurrent().navigate("cadastro-template-whatsapp");
		// The list screen's Inserir opens WhatsAppTemplateFormView; the form has its own Inserir
		// button, clicked later to add a field row.
		_click(_get(Button.class, spec -> spec.withText("Inserir")));
		WhatsAppTemplateFormView form = _get(WhatsAppTemplateFormView.class);
		String nome = "tpl_" + unico();
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Template Name")), nome);
		_setValue(_get(form, TextArea.class, spec -> spec.withLabel("Template Text")), "Olá #nome");
		// The field value starts with # as the label asks and matches the placeholder in the
		// template text.
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Campo(Inicia com #)")), "#nome");
		_setValue(_get(form, NumberField.class, spec -> spec.withLabel("Posição")), 1d);
		// This Inserir adds the field with its position to the form's list; the save on the next
		// line is what writes the template and its fields.
		_click(_get(form, Button.class, spec -> spec.withText("Inserir")));
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));

		// concat of field and position gives "#nome 1" when exactly one field row with position 1
		// was stored for this template name.
		assertEquals("#nome 1", jdbc.queryForObject("select concat(c.campo, ' ', c.posicao) from whatsapp_template t "
				+ "join whatsapp_template_campos c on c.whatsapp_template_id = t.id where t.template_name = ?", String.class, nome));
		@SuppressWarnings("unchecked")
		Grid<WhatsAppTemplate> grid = ((GridCrud<WhatsAppTemplate>) _get(GridCrud.class)).getGrid();
		int linha = -1;
		// Scans every grid row and keeps the last index whose template name matches; linha stays
		// -1 if none does, which the next assertion rejects.
		for (int i = 0; i < GridKt._size(grid); i++) {
			if (GridKt._get(grid, i).getTemplateName().equals(nome)) {
				linha = i;
			}
		}
		assertTrue(linha >= 0);
		// Column 1 of the formatted row is the rendered "has fields" cell, expected to show SIM
		// for a template with at least one field.
		assertTrue(GridKt._getFormattedRow(grid, linha).get(1).contains("text='SIM'"));
	}

	@Test
	void numeroBloqueadoPeloFormularioTravaOChat() throws Exception {
		// The atendimento exists before login so its number can be typed into the block form.
		WhatsAppAtendimento wa = atendimentoAberto(novaConta(WhatsAppFornecedorEnum.MOORSE));
		entrar();
		UI.getCurrent().navigate("whatsapp-bloqueio");
		// Only the Numero text field is filled in the block CRUD form, with the contact's number
		// as stored on the WhatsApp record.
		adicionarNoCrud(Map.of("Numero", wa.getWhatsapp().getNumero()));

		WhatsAppConversaView chat = ctx.getBean(WhatsAppConversaView.class);
		chat.create(wa);
		UI.getCurrent().add(chat);
		// When the number is blocked the chat shows this notice and leaves out the txtMensagem
		// box, so no text can be typed.
		assertFalse(_find(chat, Span.class, spec -> spec.withText("Número destino Bloqueado")).isEmpty());
		assertTrue(_find(chat, TextArea.class, spec -> spec.withId("txtMensagem")).isEmpty());
	}

	@Test
	@SuppressWarnings("unchecked")
	void contaEditadaComHoraInvalidaNaoEApagada() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		// A template name is set before saving so the account can pass the form's own checks and
		// only the bad hour fails.
		conta.setTemplateName("t1");
		contaRepository.save(conta);
		entrar();
		UI.getCurrent().navigate(WhatsAppContaView.class);
		Grid<WhatsAppConta> grid = _get(Grid.class);
		grid.select(conta);
		_click(botao(UI.getCurrent(), "Editar conta"));
		WhatsAppContaFormView form = _get(WhatsAppContaFormView.class);
		// "8:00" has a single-digit hour; the test expects the form to reject it and report the
		// raw value in a notification.
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Hora Inicial 1")), "8:00");
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Hora Final 2")), "18:00");
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));

		assertTrue(notificacoes().contains("8:00"));
		// queryForObject throws if the row is gone, so matching moose_id shows the failed save
		// left the account in place and unchanged.
		assertEquals(conta.getMooseId(), jdbc.queryForObject("select moose_id from whatsapp_conta where id = ?", String.class, conta.getId()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void horaApagadaNaEdicaoDaContaSaiDoCadastro() throws Exception {
		WhatsAppConta conta = novaConta(WhatsAppFornecedorEnum.MOORSE);
		conta.setTemplateName("t1");
		// horaFinal2 is saved with a value so the account starts with hours set before the edit.
		conta.setHoraFinal2(LocalTime.of(23, 59));
		contaRepository.save(conta);
		entrar();
		UI.getCurrent().navigate(WhatsAppContaView.class);
		((Grid<WhatsAppConta>) _get(Grid.class)).select(conta);
		_click(botao(UI.getCurrent(), "Editar conta"));
		WhatsAppContaFormView form = _get(WhatsAppContaFormView.class);
		// Clearing the text field has to turn into null on save rather than keep the previous
		// value or fail to parse.
		_setValue(_get(form, TextField.class, spec -> spec.withLabel("Hora Final 1")), "");
		_click(_get(form, Button.class, spec -> spec.withText("Salvar")));

		// Reading the column back as LocalTime yields null only if the saved row has no
		// hora_final1.
		assertNull(jdbc.queryForObject("select hora_final1 from whatsapp_conta where id = ?", LocalTime.class, conta.getId()));
	}
}
