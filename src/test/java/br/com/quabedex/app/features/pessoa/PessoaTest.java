/*
 * Two Karibu UI tests of the people linked to a client, each starting from a client that
 * novoCliente saves after logging in as master. The first goes the way a user does: it searches
 * the client screen by the new client's document, opens "Pessoas do cliente" from the row's
 * options, adds a person in the crud dialog, then checks both the pessoa table and the view's
 * grid. The second builds PessoaView directly over two people saved through PessoaService and
 * checks that the name filter narrows the grid.
 */
package br.com.quabedex.app.features.pessoa;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.cliente.ClienteTests;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.view.ClienteView;
import br.com.quabedex.app.features.pessoa.model.Pessoa;
import br.com.quabedex.app.features.pessoa.service.PessoaService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.vaadin.crudui.crud.impl.GridCrud;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The people of a client (row "Pessoas do cliente" of the client screen): a person added in the
 * dialog is saved with the client and listed (job 11).
 */
class PessoaTest extends KaribuTest {

	@Autowired
	private ClienteService clienteService;
	@Autowired
	private PessoaService pessoaService;
	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void pessoaAcrescentadaFicaNoClienteEAparece() {
		Cliente c = novoCliente();
		UI.getCurrent().navigate(ClienteView.class);
		@SuppressWarnings("unchecked")
		MultiSelectComboBox<String> docs = _get(_get(ListField.class, s -> s.withLabel("Cpf/Cnpj")), MultiSelectComboBox.class);
		// The new document is offered as an item and then selected, so the search below returns
		// only this client.
		docs.setItems(c.getCpfCnpj());
		docs.setValue(Set.of(c.getCpfCnpj()));
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		@SuppressWarnings("unchecked")
		Grid<ClienteDTO> grid = _get(Grid.class);
		// Row 0 can be taken as the new client because the search was limited to its one document.
		_click(ClienteTests.button(GridKt._getCellComponent(grid, 0, "options"), "Pessoas do cliente"));

		PessoaView v = _get(PessoaView.class);
		_click(_get(v, GridCrud.class).getAddButton());
		List<Dialog> dialogs = _find(Dialog.class);
		// More than one dialog can be open here, so the last one found is taken as the person form
		// that the add button just opened.
		Dialog form = dialogs.get(dialogs.size() - 1);
		_setValue(_get(form, TextField.class, s -> s.withLabel("Nome")), "JOAO");
		_click(_get(form, Button.class, s -> s.withText("Salvar")));

		// The pessoa table is read directly by cliente_id, so this proves the person was saved
		// with this client and not only shown; the client is new, so JOAO must be its only person.
		assertEquals(List.of("JOAO"), jdbc.queryForList("select nome from pessoa where cliente_id=?", String.class, c.getId()));
		assertEquals(1, GridKt._size(_get(v, GridCrud.class).getGrid()));
	}

	@Test
	void filtroPorNomeRestringeAGrade() {
		Cliente c = novoCliente();
		for (String nome : List.of("JOAO", "MARIA")) {
			Pessoa p = new Pessoa();
			p.setNome(nome);
			p.setCpf("");
			pessoaService.save(p, c, ClienteTests.CTX.getEu());
		}

		// The view is built directly over the saved client, with no navigation, so the grid holds
		// only that client's two people.
		PessoaView v = new PessoaView(pessoaService, c, clienteService);
		// "MAR" matches MARIA but not JOAO, so one row should remain.
		_setValue(_get(v, TextField.class, s -> s.withPlaceholder("Filtrar por nome")), "MAR");
		Grid<Pessoa> grid = _get(v, GridCrud.class).getGrid();
		assertEquals(1, GridKt._size(grid));
		assertEquals("MARIA", GridKt._get(grid, 0).getNome());
	}

	/** Logs in as master and saves a new client of his estrutura. */
	private Cliente novoCliente() {
		// The login comes first so the save below runs in the master's session.
		loginMaster();
		Cliente c = new Cliente();
		// ClienteTests.cnpj gives a fresh document, so repeated runs do not reuse an existing
		// client.
		c.setCpfCnpj(ClienteTests.cnpj());
		c.setNome("EMPRESA " + c.getCpfCnpj());
		c.setTags("");
		return clienteService.salvar(c, ClienteTests.CTX.getEu());
	}
}
