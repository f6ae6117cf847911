/*
 * Calls TelefoneService against real repositories and reads the results back through them or
 * through JdbcTemplate. Phone numbers come from numero, which puts part of System.nanoTime into
 * each one so reruns do not collide with earlier rows. The rows each test writes are deleted in a
 * finally block. Lookups pass numbers in the formatted "(DD) rest" style or as bare digits, while
 * the stored presence rows carry a "55" prefix.
 */
package br.com.quabedex.app.features.shared;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.EstruturaUsuarioRepository;
import br.com.quabedex.app.features.naoperturbe.model.NaoPerturbe;
import br.com.quabedex.app.features.naoperturbe.repository.NaoPerturbeRepository;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.repository.WhatsAppHaveRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The phone checks behind the contact screens: WhatsApp presence (stored answers), the
 * do-not-disturb list, and recording a 3CX call.
 */
class TelefoneServiceTest extends KaribuTest {

	@Autowired
	private TelefoneService telefoneService;

	@Autowired
	private WhatsAppHaveRepository whatsAppHaveRepository;

	@Autowired
	private NaoPerturbeRepository naoPerturbeRepository;

	@Autowired
	private EstruturaUsuarioRepository estruturaUsuarioRepository;

	@Autowired
	private JdbcTemplate jdbc;

	/**
	 * Builds "119", then the digit i, then seven digits taken from nanoTime. For example, i = 1
	 * with nanoTime % 10_000_000 = 1234567 gives "11911234567". Different values of i keep the
	 * numbers within one test apart.
	 */
	private static String numero(int i) {
		return String.format("119%d%07d", i, System.nanoTime() % 10_000_000L);
	}

	/**
	 * Both stored number fields get the "55" prefix while the lookups below use the number without
	 * it, so the test expects the service to match the bare number to the prefixed row.
	 */
	private WhatsAppHave have(String numero, boolean have) {
		WhatsAppHave w = new WhatsAppHave();
		w.setNumero("55" + numero);
		w.setNumeroWhats("55" + numero);
		w.setHave(have);
		w.setDataHora(LocalDateTime.now());
		return whatsAppHaveRepository.save(w);
	}

	@Test
	void temWhatsAnswersPerNumberAndMarksTheContactsAsynchronously() throws Exception {
		String com = numero(1);
		String sem = numero(2);
		WhatsAppHave h1 = have(com, true);
		WhatsAppHave h2 = have(sem, false);
		try {
			// Splits the number into "(11) 911234567" style, so the check also covers stripping of
			// the parentheses and the space.
			assertTrue(telefoneService.temWhats("(" + com.substring(0, 2) + ") " + com.substring(2)));
			// A stored row whose have flag is false must give false, not merely "not found".
			assertFalse(telefoneService.temWhats(sem));

			ClienteContato c1 = new ClienteContato(TipoContatoEnum.TELEFONE, com);
			ClienteContato c2 = new ClienteContato(TipoContatoEnum.TELEFONE, sem);
			Set<ClienteContato> contatos = new LinkedHashSet<>();
			contatos.add(c1);
			contatos.add(c2);
			CompletableFuture<Set<ClienteContato>> recebido = new CompletableFuture<>();
			// The callback form receives the set once all contacts are marked; completing the
			// future hands that set to the test thread, which waits up to 30 seconds for it.
			telefoneService.temWhats(contatos, recebido::complete);
			// Checks for the very same set instance, so the service marks the given contacts
			// rather than returning copies.
			assertSame(contatos, recebido.get(30, TimeUnit.SECONDS));
			// Each contact's flag is a Boolean set from its own stored row: TRUE for com and FALSE
			// for sem.
			assertEquals(Boolean.TRUE, c1.getTemWhats());
			assertEquals(Boolean.FALSE, c2.getTemWhats());
		} finally {
			// Removes both stored rows even when an assertion fails, so they do not affect later
			// runs.
			whatsAppHaveRepository.delete(h1);
			whatsAppHaveRepository.delete(h2);
		}
	}

	@Test
	void naoPerturbeListsOnlyTheStoredNumber() {
		String listado = numero(3);
		NaoPerturbe np = new NaoPerturbe();
		np.setNumero(listado);
		np.setDataAtualizacao(LocalDate.now());
		naoPerturbeRepository.save(np);
		try {
			// Looks up the listed number in formatted style; the number was stored as bare digits.
			assertTrue(telefoneService.isNaoPerturbe("(" + listado.substring(0, 2) + ") " + listado.substring(2)));
			// numero(4) differs from the stored number in its fourth digit, so it is never on the
			// list.
			assertFalse(telefoneService.isNaoPerturbe(numero(4)));
		} finally {
			naoPerturbeRepository.delete(np);
		}
	}

	@Test
	void gravarChamada3cxRecordsTheCallWithTheUsersRamal() {
		String destino = numero(5);
		// the ramal is set in this copy only (never saved)
		EstruturaUsuario eu = estruturaUsuarioRepository.findById(1L).orElseThrow();
		eu.getUsuario().setRamal("2002");
		try {
			// Passes a cpf/cnpj and the order id 77; the row is then found by destino, which
			// numero makes unique for this run.
			telefoneService.gravarChamada3cx(eu, destino, "11222333000181", 77L);
			Map<String, Object> row = jdbc.queryForMap(
					"select ramal, cpf_cnpj, pedido_id, estrutura_usuario_id from trescx_chamada where destino = ?", destino);
			assertEquals("2002", row.get("ramal"));
			assertEquals("11222333000181", row.get("cpf_cnpj"));
			assertEquals(77L, ((Number) row.get("pedido_id")).longValue());
			// User 1 is the one loaded above, so the stored call must point back to it.
			assertEquals(1L, ((Number) row.get("estrutura_usuario_id")).longValue());
		} finally {
			// Deletes the call row by the same unique destino, even if an assertion failed.
			jdbc.update("delete from trescx_chamada where destino = ?", destino);
		}
	}
}
