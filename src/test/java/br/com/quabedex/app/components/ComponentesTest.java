/*
 * Checks shared components inside the Karibu mock UI. ListField keeps or rejects typed entries per
 * type, and TelefoneField normalizes numbers and records a 3CX call in the database. EmojiView's
 * paging stops at its last page, and HorizontalContainer writes its colour as a style. The phone
 * test deletes the rows it wrote in a finally block.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaUsuarioRepository;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppHaveRepository;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBoxBase;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;

import java.time.LocalDateTime;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shared components: ListField's per-type checks, the phone field (normalizing, WhatsApp link,
 * one 3CX call per click), the emoji pages and the container colour.
 */
class ComponentesTest extends KaribuTest {

	@Autowired
	private TelefoneService telefoneService;

	@Autowired
	private EstruturaUsuarioRepository estruturaUsuarioRepository;

	@Autowired
	private WhatsAppHaveRepository whatsAppHaveRepository;

	@Autowired
	private JdbcTemplate jdbc;

	/** Types the text into the field's combo and presses Enter, as the browser does. */
	private static Set<String> digitar(ListField lf, String texto) {
		@SuppressWarnings("unchecked")
		MultiComboBox<String> combo = _get(lf, MultiComboBox.class);
		// Fires the event the combo raises when Enter is pressed on text that is no item, marked
		// as coming from the client.
		ComponentUtil.fireEvent(combo, new ComboBoxBase.CustomValueSetEvent<>(combo, true, texto));
		return lf.getValue();
	}

	@Test
	void listFieldKeepsValidEntriesAndNotifiesTheRejectedOnes() {
		ListField cnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "CNPJ");
		ListField cep = new ListField(ListFieldTypeEnum.CEP, "CEP");
		ListField email = new ListField(ListFieldTypeEnum.EMAIL, "E-mail");
		ListField tel = new ListField(ListFieldTypeEnum.TELEFONE, "Telefone");
		UI.getCurrent().add(cnpj, cep, email, tel);

		// The text is split on spaces. The CNPJ is kept as digits only, while 123 is rejected and
		// named in a notification.
		assertEquals(Set.of("11222333000181"), digitar(cnpj, "11.222.333/0001-81 123"));
		assertTrue(CommonTestSupport.notifications().contains("123 inválido"), CommonTestSupport.notifications());
		// a later entry keeps the earlier ones; a repeated one is counted once
		assertEquals(Set.of("11222333000181", "52998224725"), digitar(cnpj, "529.982.247-25 11222333000181 11222333000182"));
		// A CNPJ that differs only in its last check digit fails validation.
		assertTrue(CommonTestSupport.notifications().contains("11222333000182 inválido"));

		// Clearing lets each check see only the notices of its own entries.
		CommonTestSupport.clearNotifications();
		// The seven-digit form, without its leading zero, is rejected.
		assertEquals(Set.of("01310100"), digitar(cep, "01310-100 1310100"));
		assertTrue(CommonTestSupport.notifications().contains("Cep 1310100 inválido"), CommonTestSupport.notifications());

		CommonTestSupport.clearNotifications();
		assertEquals(Set.of("ana@acme.com.br"), digitar(email, "ana@acme.com.br ana@"));
		assertTrue(CommonTestSupport.notifications().contains("ana@ inválido"), CommonTestSupport.notifications());

		CommonTestSupport.clearNotifications();
		assertEquals(Set.of("11987654321"), digitar(tel, "11987654321 12345"));
		assertTrue(CommonTestSupport.notifications().contains("12345 inválido"), CommonTestSupport.notifications());

		// The field's single button clears every entry.
		_click(_get(cnpj, Button.class));
		assertEquals(Set.of(), cnpj.getValue());
	}

	@Test
	void telefoneFieldShowsWhatsAppAndRecordsOneCallPerClick() {
		loginMaster();
		// Puts the last eight digits of nanoTime after 119 for a number that earlier runs are
		// unlikely to have used; a nanoTime ending in 12345678 gives 11912345678.
		String numero = String.format("119%08d", System.nanoTime() % 100_000_000L);
		WhatsAppHave have = new WhatsAppHave();
		have.setNumero("55" + numero);
		have.setNumeroWhats("55" + numero);
		have.setHave(true);
		have.setDataHora(LocalDateTime.now());
		whatsAppHaveRepository.save(have);
		// the user's ramal is changed in this copy only (never saved)
		EstruturaUsuario eu = estruturaUsuarioRepository.findById(1L).orElseThrow();
		eu.getUsuario().setRamal("2001");
		try {
			TelefoneField field = new TelefoneField(false, true, eu, telefoneService, "Telefone", "(11) 3333-4444", false,
					"Olá", "11222333000181", null);
			UI.getCurrent().add(field);
			field.setValue("(11) 2222-1111");
			// Typed in display form, for example +55 (11) 91234-5678; the field keeps only the
			// eleven digits without 55.
			field.setValue("+55 (" + numero.substring(0, 2) + ") " + numero.substring(2, 7) + "-" + numero.substring(7));

			assertEquals(numero, field.getValue());
			assertTrue(CommonTestSupport.text(field).contains("wa.me/55" + numero), CommonTestSupport.text(field));

			_click(_get(field, Image.class));
			// One click must insert exactly one trescx_chamada row with this number as
			// destination.
			assertEquals(1, jdbc.queryForObject("select count(*) from trescx_chamada where destino = ?", Integer.class, numero));

			// An empty value must clear the field and remove the call image.
			field.setValue("");
			assertEquals("", field.getValue());
			assertTrue(_find(field, Image.class).isEmpty());
			assertTrue(_find(field, Div.class).isEmpty(), "WhatsApp link of the previous number hidden");
		} finally {
			// Runs even when an assertion fails, deleting the call rows and the WhatsAppHave row
			// this test created.
			jdbc.update("delete from trescx_chamada where destino = ?", numero);
			whatsAppHaveRepository.delete(have);
		}
	}

	@Test
	void emojiPagesStopAtTheLast() {
		EmojiView view = new EmojiView();
		StringBuilder escolhido = new StringBuilder();
		view.show(b -> escolhido.append(b.getText()));
		Button proxima = _get(Button.class, spec -> spec.withPredicate(b -> b.getTooltip() != null
				&& "Próxima pagina".equals(b.getTooltip().getText())));
		// Index of the last page at 100 emojis per page: 250 emojis give (250 - 1) / 100 = 2, so
		// pages 0 to 2.
		int ultimaPagina = (EmojiEnum.values().length - 1) / 100;
		// Clicks three times more than needed to reach the last page, which must stay shown.
		for (int i = 0; i <= ultimaPagina + 2; i++) {
			_click(proxima);
		}
		EmojiEnum ultimo = EmojiEnum.values()[EmojiEnum.values().length - 1];
		// Emoji buttons are those whose id equals their tooltip text; the last page holds the
		// remainder, for example 250 - 2 * 100 = 50.
		assertEquals(EmojiEnum.values().length - ultimaPagina * 100,
				_find(Button.class, spec -> spec.withPredicate(b -> b.getId().isPresent()
						&& b.getId().get().equals(b.getTooltip() == null ? null : b.getTooltip().getText()))).size());
		_click(_get(Button.class, spec -> spec.withId(ultimo.name())));
		// The callback receives the clicked button, whose text must equal the emoji's toString.
		assertEquals(ultimo.toString(), escolhido.toString());
	}

	@Test
	void horizontalContainerAppliesItsBackground() {
		HorizontalContainer h = new HorizontalContainer().setBackgroundColor(Color.GRAY);
		// The colour's value is written as given into the background-color style.
		assertEquals(Color.GRAY.getValue(), h.getStyle().get("background-color"));
	}
}
