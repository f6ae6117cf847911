/*
 * Exercises the kanban board and its configuration screen through Karibu inside a Spring context.
 * Helpers create stages with getAndCreate, columns as KanbanPedidos rows for a user, and an
 * activity. quadro combines them, logs in the master and opens the board. Cards are found by their
 * drag data. A drag is simulated by setting the UI's active drag source and firing a DropEvent on
 * the target column, and JdbcTemplate then checks the database. Stage names carry a nanoTime
 * suffix so runs don't clash.
 */
package br.com.quabedex.app.features.kanbanpedidos;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.kanbanpedidos.service.KanbanPedidosService;
import br.com.quabedex.app.features.pedido.PedidoTestData;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.components.containers.VerticalContainer;

import com.github.mvysny.kaributesting.v10.MockVaadin;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dnd.DragSource;
import com.vaadin.flow.component.dnd.DropEvent;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The Kanban (job 18) and its configuration (job 19): cards dragged between columns change the
 * activity's stage both ways, with the status history and movement naming the new stage; a user
 * without a default activity type opens the board; ZERAR clears the estrutura's columns.
 */
class KanbanTest extends KaribuTest {

	@Autowired
	private PedidoService pedidoService;
	@Autowired
	private PedidoEtapaService pedidoEtapaService;
	@Autowired
	private PedidoOrigemService pedidoOrigemService;
	@Autowired
	private ClienteService clienteService;
	@Autowired
	private EstruturaUsuarioService estruturaUsuarioService;
	@Autowired
	private KanbanPedidosService kanbanPedidosService;
	@Autowired
	private JdbcTemplate jdbc;

	private PedidoEtapa etapa(EstruturaUsuario eu, String nome) {
		// Stages are created in the user's estrutura with the origin from getOrigemAtividade and
		// the COMERCIAL type.
		return pedidoEtapaService.getAndCreate(eu.getEstrutura(), nome,
				pedidoOrigemService.getOrigemAtividade(eu.getEstrutura()), PedidoTipoEnum.COMERCIAL);
	}

	/**
	 * A column binds one stage to the user at a position and copies the stage's name.
	 */
	private KanbanPedidos coluna(EstruturaUsuario eu, PedidoEtapa pe, int pos) {
		KanbanPedidos kp = new KanbanPedidos();
		kp.setEstruturaUsuario(eu);
		kp.setPedidoEtapa(pe);
		kp.setNome(pe.getNome());
		kp.setPosition(pos);
		return kanbanPedidosService.save(kp);
	}

	private KanbanColunaView colunaNaTela(PedidoEtapa pe) {
		// Matches on the stage id of the KanbanPedidos held as data object by the column's
		// container; orElseThrow fails the test when the column is not rendered.
		return _find(KanbanColunaView.class).stream()
				.filter(c -> ((KanbanPedidos) c.getContainer().getDataObject()).getPedidoEtapa().getId().equals(pe.getId()))
				.findFirst().orElseThrow();
	}

	/** Waits for the asynchronous card loads to reach the UI and returns the activity's card. */
	private VerticalContainer card(Pedido p) throws Exception {
		// Each attempt runs a client roundtrip so pending UI changes from the card loads are
		// applied before searching. The lambda returns null while the card is missing, and that
		// null is what await is given.
		return PedidoTestData.await(() -> {
			MockVaadin.clientRoundtrip();
			Optional<VerticalContainer> c = _find(KanbanColunaView.class).stream()
					.flatMap(col -> col.getContainer().getChildren())
					.filter(v -> v instanceof VerticalContainer vc && DragSource.configure(vc).getDragData() instanceof ProducaoPedidoDTO d
							&& d.getId().equals(p.getId()))
					.map(v -> (VerticalContainer) v).findFirst();
			return c.orElse(null);
		});
	}

	private void arrasta(VerticalContainer card, KanbanColunaView destino) {
		// A Vaadin DropEvent takes its drag source component from the UI internals, so the card is
		// set before the event fires. It is cleared afterwards so a later drop cannot see this
		// card.
		UI.getCurrent().getInternals().setActiveDragSourceComponent(card);
		// The true flag marks the event as coming from the client, and "move" is the drop effect.
		ComponentUtil.fireEvent(destino, new DropEvent<>(destino, true, "move"));
		UI.getCurrent().getInternals().setActiveDragSourceComponent(null);
	}

	private Long etapaNoBanco(Pedido p) {
		return jdbc.queryForObject("select pedido_etapa_id from pedido where id=?", Long.class, p.getId());
	}

	/** Two new board columns A and B, an activity in A, and its card on the master's open board. */
	private record Quadro(PedidoEtapa a, PedidoEtapa b, Pedido p, VerticalContainer card) {
	}

	private Quadro quadro(String prefixo, int posicao) throws Exception {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		// The nanoTime suffix gives each run its own stage names.
		String s = "" + System.nanoTime();
		PedidoEtapa a = etapa(master, prefixo + " A " + s);
		PedidoEtapa b = etapa(master, prefixo + " B " + s);
		coluna(master, a, posicao);
		// Column B sits right after A, at position posicao + 1.
		coluna(master, b, posicao + 1);
		Pedido p = PedidoTestData.pedido(pedidoService, clienteService, master, a, "");

		loginMaster();
		UI.getCurrent().navigate("kanban");
		// The card may be null if it never shows up; callers assert on it.
		return new Quadro(a, b, p, card(p));
	}

	@Test
	void dragToAnotherColumnAndBackIsSavedWithTheNewStageInTheHistory() throws Exception {
		Quadro q = quadro("KB", 901);
		PedidoEtapa a = q.a();
		PedidoEtapa b = q.b();
		Pedido p = q.p();
		VerticalContainer card = q.card();
		assertNotNull(card, "card of the new activity on the board");

		arrasta(card, colunaNaTela(b));
		// After the drop onto B, the activity's stage in the table is B.
		assertEquals(b.getId(), etapaNoBanco(p));
		// the open status row names the new stage; the one it left is closed
		List<Long> abertos = jdbc.queryForList(
				"select pedido_etapa_id from pedido_status where pedido_id=? and data_hora_saiu is null", Long.class, p.getId());
		// Exactly one open status row remains, and it names B.
		assertEquals(List.of(b.getId()), abertos);
		// The row for A is closed with an exit time, once.
		assertEquals(1, jdbc.queryForObject("select count(*) from pedido_status where pedido_id=? and pedido_etapa_id=? and data_hora_saiu is not null",
				Integer.class, p.getId(), a.getId()));
		// The movement log holds one entry naming B as the new stage.
		assertEquals(1, jdbc.queryForObject("select count(*) from pedido_movimentacao where pedido_id=? and descricao like ?",
				Integer.class, p.getId(), "%Movimentado para " + b.getNome() + "%"));

		// The same card instance is dragged back to A.
		arrasta(card, colunaNaTela(a));
		assertEquals(a.getId(), etapaNoBanco(p), "dragging the card back is saved");
	}

	@Test
	void dragToAnotherColumnTurnsTheFireIconGreen() throws Exception {
		Quadro q = quadro("KF", 903);
		arrasta(q.card(), colunaNaTela(q.b()));
		// The expected tooltip text ends with a space.
		assertEquals("No Prazo ", _get(q.card(), Button.class, spec -> spec.withId("bFire")).getTooltip().getText());
	}

	@Test
	void userWithoutDefaultTypeOpensTheKanbanOnComercial() {
		// Saves the master's default type so finally can restore it, because the update is
		// committed.
		String antes = jdbc.queryForObject("select tipo_pedido_default from usuario where id=1", String.class);
		jdbc.update("update usuario set tipo_pedido_default=null where id=1");
		try {
			loginMaster();
			UI.getCurrent().navigate("kanban");
			@SuppressWarnings("unchecked")
			RadioButtonGroup<PedidoTipoEnum> tipo = _get(_get(KanbanView.class), RadioButtonGroup.class);
			// With no default type, the board's type selector starts on COMERCIAL.
			assertEquals(PedidoTipoEnum.COMERCIAL, tipo.getValue());
		} finally {
			jdbc.update("update usuario set tipo_pedido_default=? where id=1", antes);
		}
	}

	@Test
	void zerarRemovesEveryColumnOfTheEstrutura() {
		EstruturaUsuario master = estruturaUsuarioService.getById(1L);
		String s = "" + System.nanoTime();
		// Two columns give ZERAR something to remove.
		KanbanPedidos k1 = coluna(master, etapa(master, "KZ A " + s), 1);
		KanbanPedidos k2 = coluna(master, etapa(master, "KZ B " + s), 2);
		loginMaster();
		UI.getCurrent().navigate("kanban-config");
		// Clearing asks for confirmation; the second click confirms.
		_click(_get(Button.class, spec -> spec.withText("ZERAR KANBAN")));
		_click(_get(Button.class, spec -> spec.withText("Confirmar")));
		// Counts columns of every user in estrutura 1, not only the master's.
		assertEquals(0, jdbc.queryForObject("select count(*) from kanban_pedidos kp join estrutura_usuario eu on eu.id=kp.estrutura_usuario_id where eu.estrutura_id=1",
				Integer.class));
		// getKanban returns null once no column exists for the stage.
		assertNull(kanbanPedidosService.getKanban(master, k1.getPedidoEtapa()));
		assertNull(kanbanPedidosService.getKanban(master, k2.getPedidoEtapa()));
	}
}
