/*
 * Drives the tasks page with Karibu as a freshly created user and checks the task table through
 * jdbc. Buttons are found by their tooltip through botao. The pager text field shows "page de
 * total", which the tests read to check paging. The first test adds a task and marks it done; the
 * second deletes the only task on the last page.
 */
package br.com.quabedex.app.features.task;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.task.model.Task;
import br.com.quabedex.app.features.task.service.TaskService;
import br.com.quabedex.app.features.usuario.UsuarioTestBase;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;

import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static com.github.mvysny.kaributesting.v10.LocatorJ._click;
import static com.github.mvysny.kaributesting.v10.LocatorJ._find;
import static com.github.mvysny.kaributesting.v10.LocatorJ._get;
import static com.github.mvysny.kaributesting.v10.LocatorJ._setValue;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Tarefas (job 22): a user adds a task on the tasks page and marks it done.
 */
class TaskTest extends UsuarioTestBase {

	@Autowired
	private TaskService taskService;

	@Test
	void adicionarEConcluirTarefa() {
		EstruturaUsuario eu = novoUsuario("tarefa", "", UsuarioPerfilEnum.COMERCIAL);
		login(eu.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("tasks");
		_click(botao("Adicionar tarefa"));
		Dialog dialog = _get(Dialog.class);
		_setValue(_get(dialog, TextField.class, spec -> spec.withLabel("Titulo")), "Ligar para o cliente");
		_setValue(_get(dialog, TextArea.class, spec -> spec.withLabel("Descrição")), "amanhã cedo");
		// The save button is found by its tooltip; no button text is used here.
		_click(_get(dialog, Button.class, spec -> spec.withPredicate(b -> "Salvar tarefa".equals(b.getTooltip().getText()))));

		// Exactly one pager field shows "1 de 1", so the new task fits on a single page.
		assertEquals(1, _find(TextField.class, spec -> spec.withValue("1 de 1")).size());
		// Matching concluido=0 proves the task was saved as not done; queryForObject also fails if
		// there is no such row.
		Long id = jdbc.queryForObject("select id from task where estrutura_usuario_id=? and titulo='Ligar para o cliente'"
				+ " and descricao='amanhã cedo' and concluido=0", Long.class, eu.getId());

		// Each task's checkbox has the task id as its component id, so ticking it must set
		// concluido.
		_setValue(_get(Checkbox.class, spec -> spec.withId(id.toString())), true);
		assertEquals(Boolean.TRUE, jdbc.queryForObject("select concluido from task where id=?", Boolean.class, id));
	}

	@Test
	void excluirUnicaTarefaDaUltimaPaginaVoltaParaAPaginaAnterior() {
		EstruturaUsuario eu = novoUsuario("tarefas", "", UsuarioPerfilEnum.COMERCIAL);
		// Eleven tasks fill the first page with ten and leave one for page 2, as the asserts below
		// show. Creation times one minute apart keep their order fixed.
		for (int i = 0; i < 11; i++) {
			Task t = new Task();
			t.setTitulo("Tarefa " + i);
			t.setEstruturaUsuario(eu);
			t.setDataHoraCriacao(LocalDateTime.now().minusMinutes(i));
			taskService.save(t);
		}
		login(eu.getUsuario().getLogin(), SENHA, "");
		UI.getCurrent().navigate("tasks");
		// With 11 tasks the pager shows 2 pages.
		_click(botao("Próxima página"));
		assertEquals(1, _find(TextField.class, spec -> spec.withValue("2 de 2")).size());

		// Page 2 shows a single task, so exactly one "Excluir tarefa" button is present and _get
		// finds it.
		_click(botao("Excluir tarefa"));
		_click(_get(ConfirmationDialog.class).getConfirm());
		// Deleting the last page's only task must move the view back to page 1, now the only page,
		// showing all ten checkboxes.
		assertEquals(1, _find(TextField.class, spec -> spec.withValue("1 de 1")).size());
		assertEquals(10, _find(Checkbox.class).size());
	}

	/**
	 * Skips buttons without a tooltip, so the lookup does not fail on them.
	 */
	private static Button botao(String tooltip) {
		return _get(Button.class, spec -> spec.withPredicate(b -> b.getTooltip() != null && tooltip.equals(b.getTooltip().getText())));
	}
}
