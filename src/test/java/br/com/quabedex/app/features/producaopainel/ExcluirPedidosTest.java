/*
 * One Karibu test of the bulk order delete screen on the seeded acme estrutura. It saves an order
 * through the fixture, asks the screen to delete that number plus one no order has, and confirms.
 * It then polls the notificacoes table, because the result is not there right after the click, and
 * checks both per-number messages and that the order row is gone.
 */
package br.com.quabedex.app.features.producaopainel;

import br.com.quabedex.app.KaribuTest;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.features.pedido.model.Pedido;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;

import java.time.LocalDate;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static br.com.quabedex.app.features.producaopainel.ProducaoFixture.aguardar;
import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Bulk order delete (job 9): the master lists order numbers on the screen, confirms, and is
 * notified of each number, found or not, while the found orders are gone.
 */
class ExcluirPedidosTest extends KaribuTest {

	@Autowired
	private JdbcTemplate jdbc;

	@Test
	void excluiOsPedidosDaListaENotifica() {
		ProducaoFixture f = new ProducaoFixture(ctx).acme().cadastros();
		// The number carries the fixture's sufixo so it is unique to this run; the order has one
		// item of quantity 1 and unit value 10.
		Pedido p = f.pedido("DEL" + f.sufixo, LocalDate.now(), 1, "10");
		loginMaster();
		UI.getCurrent().navigate("baixar-excluir-pedidos");

		// "NADA" plus sufixo matches no order, which drives the not-found message.
		_get(ListField.class).setValue(Set.of(p.getNumero(), "NADA" + f.sufixo));
		_click(_get(Button.class, spec -> spec.withText("Excluir")));
		_click(_get(ConfirmationDialog.class).getConfirm());

		// aguardar repeats the query until it returns a non-empty list, for up to 30 s; the like
		// on sufixo keeps notifications from earlier runs out, and the first match is read.
		String aviso = aguardar(() -> jdbc.queryForList("select mensagem from notificacoes where estrutura_usuario_id=? "
				+ "and assunto='Exclusão de pedidos' and mensagem like ?", String.class, f.eu.getId(),
				"%" + f.sufixo + "%"), l -> !l.isEmpty()).get(0);
		assertTrue(aviso.contains(p.getNumero() + " excluido com sucesso"), aviso);
		assertTrue(aviso.contains("NADA" + f.sufixo + " erro ao excluir: Pedido nao encontrado."), aviso);
		assertEquals(0, jdbc.queryForObject("select count(*) from pedido where id=?", Integer.class, p.getId()));
	}
}
