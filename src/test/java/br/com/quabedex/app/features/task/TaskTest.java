package br.com.quabedex.app.features.task;

import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Tarefas (job 22): a user adds a task on the tasks page and marks it done.
 */
class TaskTest extends UsuarioTestBase {

	@Test
	void adicionarEConcluirTarefa() {
		EstruturaUsuario eu = novoUsuario("tarefa", "", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("tasks");
		_click(botao("Adicionar tarefa"));
		Dialog dialog = _get(Dialog.class);
		_setValue(_get(dialog, TextField.class, spec -> spec.withLabel("Titulo")), "Ligar para o cliente");
		_setValue(_get(dialog, TextArea.class, spec -> spec.withLabel("Descrição")), "amanhã cedo");
		_click(_get(dialog, Button.class, spec -> spec.withPredicate(b -> "Salvar tarefa".equals(b.getTooltip().getText()))));

		assertEquals(1, _find(TextField.class, spec -> spec.withValue("1 de 1")).size());
		Long id = jdbc.queryForObject("select id from task where estrutura_usuario_id=? and titulo='Ligar para o cliente'"
				+ " and descricao='amanhã cedo' and concluido=0", Long.class, eu.getId());

		_setValue(_get(Checkbox.class, spec -> spec.withId(id.toString())), true);
		assertEquals(Boolean.TRUE, jdbc.queryForObject("select concluido from task where id=?", Boolean.class, id));
	}

	private static Button botao(String tooltip) {
		return _get(Button.class, spec -> spec.withPredicate(b -> b.getTooltip() != null && tooltip.equals(b.getTooltip().getText())));
	}
}
