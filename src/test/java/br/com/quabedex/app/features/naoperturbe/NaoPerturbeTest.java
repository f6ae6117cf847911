/*
 * Prepares a client whose only contact is a fresh phone number and uploads a one-line CSV holding
 * that number to storage. It also records the highest notification id before anything runs. The
 * master then starts the import from the refresh view and confirms it. Because the result arrives
 * after the click returns, the test polls for a newer "Nao Perturbe" notification. It then checks
 * the message, the merged row, the emptied staging table and the flag on the contact.
 */
package br.com.quabedex.app.features.naoperturbe;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.cliente.ClienteTests;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.storage.StorageUtil;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextArea;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The do-not-disturb refresh (route "nao-perturbe-atualizacao", master only): the file in storage
 * is imported by the Cloud SQL command (its stand-in) into the staging table, merged into
 * nao_perturbe, the staging table emptied, existing contacts flagged and the user notified (job 23).
 */
class NaoPerturbeTest extends KaribuTest {

	@Autowired
	private ClienteService clienteService;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void arquivoDoStorageEntraNaListaMarcaContatosEAvisa() {
		loginMaster();
		// A newly generated number, so the count of one in nao_perturbe below is not affected by
		// earlier runs.
		String numero = ClienteTests.celular();
		Cliente c = new Cliente();
		c.setCpfCnpj(ClienteTests.cnpj());
		c.setNome("NP");
		c.setTags("");
		// The contact set is wrapped in a HashSet so that salvar receives a mutable set rather
		// than the immutable one from Set.of.
		c = clienteService.salvar(c, ClienteTests.CTX.getEu(), new HashSet<>(Set.of(new ClienteContato(TipoContatoEnum.TELEFONE, numero))));
		String arquivo = "np-" + System.nanoTime() + ".csv";
		// The file holds a single record: the number followed by a newline.
		StorageUtil.uploadObjectByteArray(arquivo, (numero + "\n").getBytes(StandardCharsets.UTF_8));
		// coalesce turns an empty table into 0. With a baseline of, say, 40, only notifications
		// with id above 40 count, so rows from earlier runs are ignored.
		long antes = jdbc.queryForObject("select coalesce(max(id),0) from notificacoes", Long.class);

		UI.getCurrent().navigate(NaoPerturbeAtualizacaoView.class);
		// The file name is followed by blank lines, and the assertions still expect that one file
		// to be processed successfully.
		_setValue(_get(TextArea.class), arquivo + "\n\n");
		_click(_get(Button.class, s -> s.withText("Importar Arquivos")));
		_click(_get(ConfirmationDialog.class).getConfirm());

		// The condition is polled until a notification newer than the baseline appears.
		ClienteTests.await(() -> jdbc.queryForObject("select count(*) from notificacoes where id>? and assunto='Nao Perturbe'",
				Integer.class, antes) > 0);
		// Ordering by id descending and taking one row picks the newest message if several
		// arrived.
		String msg = jdbc.queryForObject("select mensagem from notificacoes where id>? and assunto='Nao Perturbe' order by id desc limit 1",
				String.class, antes);
		assertTrue(msg.contains(arquivo + " processado com sucesso"), msg);
		// Exactly one row shows the merge added the number without duplicating it.
		assertEquals(1, jdbc.queryForObject("select count(*) from nao_perturbe where numero=?", Integer.class, numero));
		// This counts the whole staging table, so rows left by any other import would also fail
		// it.
		assertEquals(0, jdbc.queryForObject("select count(*) from nao_perturbe_transit", Integer.class));
		assertEquals("NAO_PERTURBE", jdbc.queryForObject("select verificado from cliente_contato where cliente_id=? and valor=?",
				String.class, c.getId(), numero));
	}
}
