/*
 * Tests two jobs that change many clients at once. The first creates a commercial user, adds it to
 * the master's hierarchy for the test only, assigns it as responsável to two searched clients and
 * polls until both links exist. The second creates a client with two unique tags, deletes one of
 * them from the tag catalogue and checks both the client's tags and the catalogue.
 */
package br.com.quabedex.app.features.cliente;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.view.ClienteTagCadastroView;
import br.com.quabedex.app.features.cliente.view.ClienteView;
import br.com.quabedex.app.features.usuario.dto.UsuarioDTO;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.views.HierarquiaView;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static br.com.quabedex.app.features.cliente.ClienteTests.CTX;
import static br.com.quabedex.app.features.cliente.ClienteTests.await;
import static br.com.quabedex.app.features.cliente.ClienteTests.button;
import static br.com.quabedex.app.features.cliente.ClienteTests.cnpj;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Changes to many clients at once: responsáveis for the rows found by a tag search, and deleting a
 * tag from the catalogue, which first strips it from the clients (jobs 14, 19).
 */
class ClienteLoteTest extends KaribuTest {

	@Autowired
	private ClienteService clienteService;
	@Autowired
	private JdbcTemplate jdbc;
	@Autowired
	private UsuarioService usuarioService;
	@Autowired
	private UsuarioHierarquiaService hierarquiaService;

	@Test
	void responsaveisEmLoteParaAsLinhasSelecionadas() {
		loginMaster();
		EstruturaUsuario master = CTX.getEu();
		String nome = "resp" + System.nanoTime();
		UsuarioDTO dto = new UsuarioDTO();
		dto.setNome(nome);
		dto.setLogin(nome);
		dto.setEmail(nome + "@teste.example");
		dto.setPerfil(UsuarioPerfilEnum.COMERCIAL);
		dto.setAtivo(true);
		dto.setRules("");
		// The returned DTO carries the estrutura-usuario id that is later selected and asserted
		// on.
		dto = usuarioService.saveAndCreate(dto, master.getEstrutura());
		Long responsavel = dto.getEstruturaUsuarioId();
		// the new user joins the master's hierarchy for this test only
		Set<Long> antes = new HashSet<>(jdbc.queryForList(
				"select estrutura_usuario_filho_id from hierarquia where estrutura_usuario_id=?", Long.class, master.getId()));
		Set<Long> comNovo = new HashSet<>(antes);
		comNovo.add(responsavel);
		// setHierarquia is given the full child set, and finally restores the saved set even if
		// the test fails.
		hierarquiaService.setHierarquia(master, comNovo);
		try {
			Cliente a = novo(cnpj(), "");
			Cliente b = novo(cnpj(), "");
			UI.getCurrent().navigate(ClienteView.class);
			@SuppressWarnings("unchecked")
			MultiSelectComboBox<String> docs = _get(_get(ListField.class, s -> s.withLabel("Cpf/Cnpj")), MultiSelectComboBox.class);
			// The items are set before the value so that the combo offers both documents.
			docs.setItems(a.getCpfCnpj(), b.getCpfCnpj());
			docs.setValue(Set.of(a.getCpfCnpj(), b.getCpfCnpj()));
			_click(_get(Button.class, s -> s.withText("Pesquisar")));
			@SuppressWarnings("unchecked")
			Grid<ClienteDTO> grid = _get(Grid.class);
			// Both clients must be found before the select-all-rows step can stand for two
			// clients.
			assertEquals(2, GridKt._size(grid));
			grid.select(GridKt._get(grid, 0));
			grid.select(GridKt._get(grid, 1));
			_click(button("Usuários Responsáveis pelo cliente"));

			HierarquiaView h = _get(HierarquiaView.class);
			_click(h.getPesquisaBtn());
			@SuppressWarnings("unchecked")
			Grid<HierarquiaDTO> usuarios = _get(h, Grid.class);
			GridKt._findAll(usuarios).stream().filter(u -> responsavel.equals(u.getEstruturaUsuarioId())).forEach(usuarios::select);
			// Here the hierarchy view's own confirm button applies the choice.
			_click(h.getBtnConfirmar());
			String sql = "select count(*) from cliente_responsavel where cliente_id in (?, ?) and estrutura_usuario_id=?";
			// The assertion polls until both clients have the user as responsável.
			await(() -> jdbc.queryForObject(sql, Integer.class, a.getId(), b.getId(), responsavel) == 2);
		} finally {
			hierarquiaService.setHierarquia(master, antes);
		}
	}

	@Test
	void excluirTagDoCadastroTiraATagDosClientes() {
		loginMaster();
		String tag = "cad" + System.nanoTime();
		// The tags are given without "#" and comma separated. The assertions below expect them
		// stored as "#cadN" and "#ficacadN".
		Cliente c = novo(cnpj(), tag + ",fica" + tag);
		UI.getCurrent().navigate(ClienteTagCadastroView.class);
		@SuppressWarnings("unchecked")
		MultiSelectComboBox<String> filtro = _get(_get(ListField.class, s -> s.withLabel("Filtrar Tags")), MultiSelectComboBox.class);
		// The filter works on stored tag values, so it uses the "#" form.
		filtro.setItems("#" + tag);
		filtro.setValue(Set.of("#" + tag));
		_click(_get(Button.class, s -> s.withText("Pesquisar")));
		// Only the one tag matched by the filter is deleted. "#fica…" must survive.
		_click(_get(Button.class, s -> s.withText("Excluir Todas")));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// The total is taken as the first child of the filter field's parent, so it is found by
		// layout position.
		Span total = (Span) _get(ListField.class, s -> s.withLabel("Filtrar Tags")).getParent().orElseThrow().getChildren().findFirst().orElseThrow();
		assertEquals("0", total.getText(), "the total still counts the deleted tags");

		String tags = jdbc.queryForObject("select tags from cliente where id=?", String.class, c.getId());
		// The client keeps only the other tag, with no comma left over.
		assertEquals("#fica" + tag, tags);
		assertEquals(0, jdbc.queryForObject("select count(*) from cliente_tag where estrutura_id=1 and tag=?", Integer.class, "#" + tag));
		// The surviving tag must still be in estrutura 1's catalogue exactly once.
		assertEquals(1, jdbc.queryForObject("select count(*) from cliente_tag where estrutura_id=1 and tag=?", Integer.class, "#fica" + tag));
	}

	private Cliente novo(String doc, String tags) {
		Cliente c = new Cliente();
		c.setCpfCnpj(doc);
		c.setNome("EMPRESA " + doc);
		c.setTags(tags);
		// This file saves clients with the two-argument salvar.
		return clienteService.salvar(c, CTX.getEu());
	}
}
