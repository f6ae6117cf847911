/*
 * Works the team page through Karibu as a user with EQUIPE_VIEW. The first test creates a team
 * through the form and its confirmation dialog, selects it, and ticks a second user in and out
 * through the checkbox the grid's first column renders, checking estrutura_usuario.equipe_id and
 * equipe_log after each step. The second creates a team through EquipeService and checks that
 * saving a blank name leaves the stored name as it was.
 */
package br.com.quabedex.app.features.equipe;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioEquipeDTO;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Equipes (job 15): create a team on the equipe page, tick a user into it and out again; each change
 * is logged in equipe_log.
 */
class EquipeTest extends UsuarioTestBase {

	@Autowired
	private EquipeService equipeService;

	@Test
	@SuppressWarnings("unchecked")
	void criarEquipeEIncluirUsuario() {
		// The manager needs EQUIPE_VIEW to open the page; the member gets no permissions and only
		// appears as a grid row.
		EstruturaUsuario gestor = novoUsuario("gestor", "EQUIPE_VIEW", UsuarioPerfilEnum.ADMINISTRATIVO);
		EstruturaUsuario membro = novoUsuario("membro", "", UsuarioPerfilEnum.COMERCIAL);
		login(gestor.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("equipe");

		String nome = "Vendas " + System.nanoTime();
		_setValue(_get(TextField.class, spec -> spec.withLabel("Nome da Equipe")), nome);
		// Buttons are told apart by tooltip text, since the add and save buttons are located only
		// by it.
		_click(_get(Button.class, spec -> spec.withPredicate(b -> b.getTooltip() != null && "Adicionar equipe".equals(b.getTooltip().getText()))));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// The team's id is looked up by its unique name within the manager's estrutura, so it is
		// compared below.
		Long equipeId = jdbc.queryForObject("select id from equipe where nome=? and estrutura_id=?", Long.class, nome,
				gestor.getEstrutura().getId());

		ComboBox<Object> cbEquipe = _get(ComboBox.class, spec -> spec.withLabel("Equipe"));
		// Selecting the team loads its membership grid; items are cast to Equipe to match by name.
		_setValue(cbEquipe, cbEquipe.getListDataView().getItems().filter(e -> nome.equals(((Equipe) e).getNome())).findFirst().orElseThrow());
		Grid<EstruturaUsuarioEquipeDTO> grid = _get(Grid.class);
		EstruturaUsuarioEquipeDTO linha = grid.getListDataView().getItems()
				.filter(d -> d.getEstruturaUsuarioId().equals(membro.getId())).findFirst().orElseThrow();
		// The first column's renderer builds the checkbox for a row; creating one for the member's
		// row and setting it through _setValue fires the same change listener a click would.
		ComponentRenderer<Checkbox, EstruturaUsuarioEquipeDTO> marca = (ComponentRenderer<Checkbox, EstruturaUsuarioEquipeDTO>) grid
				.getColumns().get(0).getRenderer();

		Checkbox marcado = marca.createComponent(linha);
		_setValue(marcado, true);
		assertEquals(equipeId, jdbc.queryForObject("select equipe_id from estrutura_usuario where id=?", Long.class, membro.getId()));
		_setValue(marcado, false);
		// Unticking must clear the link, leaving equipe_id null.
		assertNull(jdbc.queryForObject("select equipe_id from estrutura_usuario where id=?", Long.class, membro.getId()));
		// Two log rows are expected, one for adding the member and one for removing them, both by
		// the manager and naming the team.
		assertEquals(2, jdbc.queryForObject("select count(*) from equipe_log where estrutura_usuario_id=? and alteracoes like ?",
				Integer.class, gestor.getId(), "%" + nome + "%"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void renomearComNomeVazioMantemONome() {
		EstruturaUsuario gestor = novoUsuario("gestor", "EQUIPE_VIEW", UsuarioPerfilEnum.ADMINISTRATIVO);
		String nome = "Suporte " + System.nanoTime();
		Equipe nova = new Equipe();
		nova.setNome(nome);
		// The team is made through the service so this test does not depend on the create form.
		Long equipeId = equipeService.salvar(nova, gestor.getEstrutura()).getId();
		login(gestor.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("equipe");

		ComboBox<Object> cbEquipe = _get(ComboBox.class, spec -> spec.withLabel("Equipe"));
		_setValue(cbEquipe, cbEquipe.getListDataView().getItems().filter(e -> nome.equals(((Equipe) e).getNome())).findFirst().orElseThrow());
		_setValue(_get(TextField.class, spec -> spec.withLabel("Nome da Equipe")), "");
		_click(_get(Button.class, spec -> spec.withPredicate(b -> b.getTooltip() != null && "Salvar equipe".equals(b.getTooltip().getText()))));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// The name stored before the blank save must still be in place.
		assertEquals(nome, jdbc.queryForObject("select nome from equipe where id=?", String.class, equipeId));
	}
}
