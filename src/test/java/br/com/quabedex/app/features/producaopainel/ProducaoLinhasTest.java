/*
 * Two Karibu tests of the production panel registry at "painel-producao/cadastro", both logged in
 * as master. The first builds a panel with the fixture on acme and adds a new category with three
 * products. It then goes from the panel's row to its lines and the Produtos view, picks the
 * category, adds with no product chosen, and checks the grid and the producao_produtos table. The
 * second adds a panel through the crud form, checks that padrao was stored false, then deletes it
 * through the same crud.
 */
package br.com.quabedex.app.features.producaopainel;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.producaopainel.model.ProducaoLinhas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.views.cadastro.ProducaoLinhaView;
import br.com.quabedex.app.features.producaopainel.views.cadastro.ProducaoProdutoView;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoCategoriaService;
import br.com.quabedex.app.features.produto.service.ProdutoService;

import com.github.mvysny.kaributesting.v10.GridKt;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;


import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.vaadin.crudui.crud.impl.GridCrud;

import java.util.List;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The panel registry screen: a panel added with Padrao unticked and deleted through the crud form;
 * panel lines (job 7): from a panel's row the master opens its lines, picks a category in
 * "Produtos" and, with no product chosen, inserts every product of it.
 */
class ProducaoLinhasTest extends KaribuTest {

	@Autowired
	private ProdutoService produtoService;

	@Autowired
	private ProdutoCategoriaService categoriaService;

	@Autowired
	private JdbcTemplate jdbc;

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	void produtosDaCategoriaEntramNaLinha() {
		ProducaoFixture f = new ProducaoFixture(ctx).acme().cadastros();
		ProducaoPainel painel = f.painel("Linhas " + f.sufixo, false);
		ProdutoCategoria cat = new ProdutoCategoria();
		cat.setNome("Cat " + f.sufixo);
		cat.setVisivelPainel(true);
		cat.setEstruturaTipo(f.estrutura.getEstruturaTipo());
		ProdutoCategoria categoria = categoriaService.save(cat);
		// Three products go into the new category; the fixture's own product sits in the generic
		// category, not this one.
		for (String n : new String[] { "X", "Y", "Z" }) {
			produtoService.getAndCreate(null, f.estrutura, ProdutoOrigem.NEOCRM, categoria, n + f.sufixo, "teste");
		}
		loginMaster();
		UI.getCurrent().navigate("painel-producao/cadastro");

		Grid<ProducaoPainel> paineis = _get(Grid.class);
		// The row is matched by id because the grid may also list seeded panels and panels from
		// earlier tests.
		ProducaoPainel linha = GridKt._findAll(paineis).stream().filter(p -> p.getId().equals(painel.getId()))
				.findFirst().orElseThrow();
		// The first column is rendered by a ComponentRenderer, so calling it with the found panel
		// builds that row's option buttons.
		Component opcoes = ((ComponentRenderer) paineis.getColumns().get(0).getRenderer()).createComponent(linha);
		// the first icon button of the row, "Editar linhas (produtos)"
		_click(_find(opcoes, Button.class).get(0));

		ProducaoLinhaView linhas = _get(ProducaoLinhaView.class);
		Grid<ProducaoLinhas> gridLinhas = _get(linhas, Grid.class);
		// The fixture's panel has a single line, "Linha", so row 0 is that line.
		gridLinhas.select(GridKt._get(gridLinhas, 0));
		_click(_get(linhas, Button.class, spec -> spec.withText("Produtos")));
		ProducaoProdutoView produtos = _get(ProducaoProdutoView.class);
		_setValue(_get(produtos, ComboBox.class, spec -> spec.withLabel("Categoria")), categoria);
		// the "+" button, "Adicionar Produto"
		_click(_find(produtos, Button.class).stream()
				.filter(b -> b.getIcon() != null && "vaadin:plus".equals(b.getIcon().getElement().getAttribute("icon")))
				.findFirst().orElseThrow());
		// This confirms the dialog that the add opens when no product is chosen.
		_click(_get(ConfirmationDialog.class).getConfirm());

		// Four rows: the fixture's product already on the line plus the three of the category.
		assertEquals(4, GridKt._size(_get(produtos, Grid.class)));
		// The join counts only this category's products on the line, which leaves out the
		// fixture's product, so 3.
		assertEquals(3, jdbc.queryForObject("select count(*) from producao_produtos pp join produto p on "
				+ "p.id=pp.produto_id where pp.producao_linhas_id=? and p.produto_categoria_id=?", Integer.class,
				GridKt._get(gridLinhas, 0).getId(), categoria.getId()));
	}

	@Test
	@SuppressWarnings("unchecked")
	void painelIncluidoSemPadraoEExcluidoPelaTela() {
		// The nanoTime suffix makes the queries by nome match only this run's panel.
		String nome = "Sem padrao " + System.nanoTime();
		loginMaster();
		UI.getCurrent().navigate("painel-producao/cadastro");
		GridCrud<ProducaoPainel> crud = _get(GridCrud.class);
		_click(crud.getAddButton());
		// _get requires exactly one match, so only the crud form dialog may be open here.
		_setValue(_get(_get(Dialog.class), TextField.class, spec -> spec.withLabel("Nome")), nome);
		_click(_get(_get(Dialog.class), Button.class, spec -> spec.withText("Salvar")));
		// Padrao was left unticked, so exactly one row is expected, stored as false.
		assertEquals(List.of(false), jdbc.queryForList("select padrao from producao_painel where nome=?", Boolean.class, nome));

		// The panel must be selected for the crud's delete button to act on it.
		crud.getGrid().select(GridKt._findAll(crud.getGrid()).stream().filter(p -> p.getNome().equals(nome)).findFirst().orElseThrow());
		_click(crud.getDeleteButton());
		// The delete opens the crud's confirmation dialog, whose Excluir button removes the row.
		_click(_get(_get(Dialog.class), Button.class, spec -> spec.withText("Excluir")));
		assertEquals(0, jdbc.queryForObject("select count(*) from producao_painel where nome=?", Integer.class, nome));
	}
}
