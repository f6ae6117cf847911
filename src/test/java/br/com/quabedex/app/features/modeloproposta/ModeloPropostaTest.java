/*
 * Drives the proposal-template screen as the master user. It creates a template with a unique name
 * and HTML content, then checks two things: that the repository returns it among the active
 * templates of structure-user 1's structure, and that the screen's grid lists it. The saved row is
 * deleted only once every assertion has passed.
 */
package br.com.quabedex.app.features.modeloproposta;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.quabedex.app.features.marketing.AreaKaribuTest;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.marketing.AreaTestSupport;
import br.com.quabedex.app.features.modeloproposta.model.ModeloProposta;
import br.com.quabedex.app.features.modeloproposta.repository.ModeloPropostaRepository;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Proposal templates (job 19): a template created and saved on the screen is listed and, active,
 * is offered to the activities' proposal combo (the repository query AtividadeView uses).
 */
class ModeloPropostaTest extends AreaKaribuTest {

	@Autowired
	private ModeloPropostaRepository repository;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;

	@Test
	void criarESalvarModeloPelaTela() {
		// The nanoTime suffix keeps the name unique across runs, so filtering on it later finds
		// only this run's template even when older rows remain in the shared database.
		String nome = "Padrão " + System.nanoTime();
		loginMaster();
		UI.getCurrent().navigate("modelo-proposta");
		_click(AreaTestSupport.botaoComDica("Adicionar modelo"));
		_setValue(_get(TextField.class, s -> s.withLabel("Nome Modelo")), nome);
		_click(_get(Button.class, s -> s.withText("Criar Modelo")));
		_setValue(_get(TextArea.class, s -> s.withLabel("Conteudo HTML")), "<p>Proposta para #nomeCliente</p>");
		_click(_get(Button.class, s -> s.withText("Salvar")));

		// The query asks only for active templates, so finding the new name here shows the screen
		// saved it as active. The orElseThrow turns a missing template into a failure with a
		// readable message.
		ModeloProposta salvo = repository.findByEstruturaAndAtivo(estruturaUsuarioService.getById(1L).getEstrutura(), true).stream()
				.filter(m -> nome.equals(m.getNome())).findFirst().orElseThrow(() -> new AssertionError("active template not offered"));
		assertEquals("<p>Proposta para #nomeCliente</p>", salvo.getConteudoHtml());
		@SuppressWarnings("unchecked")
		Grid<ModeloProposta> grid = _get(Grid.class);
		// Fetching from row 0 up to _size reads every row the data provider exposes, not only the
		// rendered ones.
		assertTrue(GridKt._fetch(grid, 0, GridKt._size(grid)).stream().anyMatch(m -> nome.equals(m.getNome())));
		// Cleanup sits after the assertions, so a failed run leaves its template behind.
		repository.delete(salvo);
	}
}
