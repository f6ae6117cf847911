/*
 * Shows the current user's tasks ten per page as a Vaadin route, with a footer to page through
 * them and to add new ones. When attached and authenticated, onAttach builds the header, the list
 * container and the footer, then setContent draws the current page. The shared state is pagina,
 * totalPagina and the page indicator tf. createPagination must run before setContent, because it
 * computes totalPagina and creates tf, which setContent writes to. Each row's components carry the
 * task id as their component id, and the listeners parse it back to a Long for the service calls.
 */
package br.com.quabedex.app.features.task;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.util.TextAlign;
import br.com.quabedex.app.features.task.model.Task;
import br.com.quabedex.app.features.task.service.TaskService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.PermitAll;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

@PageTitle("Tarefas")
@PermitAll
@Route(value = "tasks", layout = MainLayout.class)
public class TaskView extends ViewFrame implements SecurityContext
{

	private static final long serialVersionUID = 1L;
	private final TaskService taskService;
	/**
	 * Zero-based index of the page shown; the next and previous buttons change it and setContent
	 * clamps it.
	 */
	private int pagina = 0;
	private int totalRegistro;
	/**
	 * Number of pages of ten, recomputed by setPagination after creates and deletes.
	 */
	private int totalPagina;
	/**
	 * Read-only page indicator, created in createPagination and null until then.
	 */
	private TextField tf;

	/**
	 * Holds one row per task; it stays attached while setContent clears and refills it.
	 */
	private final VerticalLayout content = new VerticalLayout();

	@Autowired
	public TaskView(TaskService taskService)
	{
		this.taskService = taskService;
	}

	// lifecycle method
	@Override
	protected void onAttach(AttachEvent attachEvent)
	{
		super.onAttach(attachEvent);
		setMaxWidth("270px");
		setHeightFull();
		// Unauthenticated sessions get no header, list or footer, only the size settings above.
		if (autenticado())
		{
			add(UIUtils.createHeader("Tarefas"));
			add(content);
			// Must come first: it sets totalPagina and creates tf, which setContent uses.
			createPagination();
			setContent();
		}
	}

	private void setContent()
	{
		// An out-of-range index is clamped back and nothing is redrawn, so the old page stays on
		// screen; pressing previous on page 0 makes pagina -1, which is reset to 0.
		if (pagina < 0)
		{
			pagina = 0;
			return;
		}
		// With 3 pages, pressing next on index 2 makes pagina 3, which is reset to 2.
		if (pagina >= totalPagina)
		{
			pagina = totalPagina - 1;
			return;
		}
		content.removeAll();
		// Page size 10 matches the divisor in setPagination, and getEu() supplies the
		// EstruturaUsuario whose tasks are listed.
		Page<Task> lista = taskService.get(getEu(), PageRequest.of(pagina, 10));
		// The indicator is one-based, so pagina 0 of 3 pages shows "1 de 3".
		tf.setValue(pagina + 1 + " de " + totalPagina);
		for (Task task : lista)
		{
			FlexBoxLayout itemContainer = new FlexBoxLayout(FlexLayout.FlexDirection.ROW);
			itemContainer.setAlignItems(FlexComponent.Alignment.BASELINE);
			itemContainer.setWidthFull();

			TextField titulo = new TextField();
			// The task id is stored as the component id so the listeners can read it back from the
			// event source.
			titulo.setId(task.getId().toString());
			titulo.setReadOnly(true);
			titulo.setValue(task.getTitulo());
			titulo.setWidth("100");
			UIUtils.setFontSize(FontSize.XS, titulo);

			Checkbox cb = new Checkbox();
			cb.setId(task.getId().toString());
			cb.setValue(task.isConcluido());
			// The intersection cast makes the lambda Serializable, as with the other listeners
			// here.
			cb.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e ->
			{
				// Toggles the stored flag, then redraws so the strike-through follows the saved
				// state.
				taskService.alterarConcluido(StringUtil.toLong(((Checkbox) ((AbstractField.ComponentValueChangeEvent) e).getSource()).getId().get()));
				setContent();
			});
			// Completed tasks have their title struck through.
			if (cb.getValue())
				titulo.getStyle().set("text-decoration", "line-through");

			Button edit = UIUtils.createSmallButton(VaadinIcon.EDIT, "Editar tarefa");
			edit.setId(task.getId().toString());
			// A positive id makes openDialog load this task for editing.
			edit.addClickListener((ComponentEventListener & Serializable) event -> openDialog(StringUtil.toLong(((Button) event.getSource()).getId().get())));

			Button btnExcluir = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir tarefa");
			btnExcluir.setId(task.getId().toString());
			btnExcluir.addClickListener((ComponentEventListener & Serializable) event ->
			{
				ConfirmationDialog cd = new ConfirmationDialog("Excluir", "Confirma exclusão?");
				cd.getCancel().addClickListener((ComponentEventListener & Serializable) cancel -> cd.close());
				cd.getConfirm().addClickListener((ComponentEventListener & Serializable) confirm ->
				{
					// The id comes from the trash button's click event captured by the outer
					// listener, not from the confirm button.
					taskService.delete(StringUtil.toLong(((Button) event.getSource()).getId().get()));
					cd.close();
					// The pages are recounted after a delete; with 11 tasks, deleting the only
					// task on index 1 leaves 1 page, so pagina moves to 0, and Math.max keeps it
					// at 0 when no tasks remain.
					setPagination();
					if (pagina >= totalPagina)
						pagina = Math.max(totalPagina - 1, 0);
					content.removeAll();
					tf.clear();
					setContent();
				});
			});

			itemContainer.add(titulo, cb, edit, btnExcluir);
			content.add(itemContainer);
		}
	}

	private void setPagination()
	{
		// The long count is narrowed to int.
		totalRegistro = taskService.count(getEu()).intValue();
		// Ceiling division by 10: 25 tasks give 2 with remainder 5, so 3 pages; 20 give 2; 0 give
		// 0.
		totalPagina = totalRegistro / 10;
		int resto = totalRegistro % 10;
		if (resto > 0)
			totalPagina++;
	}

	private void createPagination()
	{
		setPagination();
		tf = new TextField();
		tf.setReadOnly(true);
		tf.setWidth("80px");
		Button btnProximo = UIUtils.createSmallButton(VaadinIcon.STEP_FORWARD, "Próxima página");
		Button btnAnterior = UIUtils.createSmallButton(VaadinIcon.STEP_BACKWARD, "Página anterior");
		Button btnCriar = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar tarefa");

		btnProximo.addClickListener((ComponentEventListener & Serializable) e ->
		{
			// Only the index moves here; setContent rejects a move past either end.
			pagina++;
			setContent();
		});
		btnAnterior.addClickListener((ComponentEventListener & Serializable) e ->
		{
			pagina--;
			setContent();
		});
		// 0L tells openDialog to start a new Task.
		btnCriar.addClickListener((ComponentEventListener & Serializable) e -> openDialog(0L));

		UIUtils.setTextAlign(TextAlign.CENTER, tf);
		add(new FooterContainer(btnAnterior, tf, btnProximo, btnCriar));
	}

	private void openDialog(Long taskId)
	{
		Task task;
		// Any id above zero is loaded; anything else gets a fresh Task.
		if (taskId > 0)
			task = taskService.getById(taskId);
		else
			task = new Task();

		Dialog dialog = new Dialog();
		FlexBoxLayout dialogContainer = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN)
				.setSpacingS();

		TextField titulo = new TextField("Titulo");
		// A null title or description is shown as empty text.
		titulo.setValue(task.getTitulo() == null ? "" : task.getTitulo());
		TextArea descricao = new TextArea("Descrição");
		descricao.setValue(task.getDescricao() == null ? "" : task.getDescricao());
		Button btnSave = UIUtils.createSmallButton(VaadinIcon.INBOX, "Salvar tarefa");
		btnSave.addClickListener((ComponentEventListener & Serializable) e ->
		{
			// An empty title only shows a notification and keeps the dialog open, so the service's
			// own check is not reached from here.
			if (titulo.isEmpty())
			{
				UIUtils.showNotification("Informe um titulo");
				return;
			}
			task.setTitulo(titulo.getValue());
			task.setDescricao(descricao.getValue());
			// Ties the task to the current user's EstruturaUsuario, so it shows up in this user's
			// list.
			task.setEstruturaUsuario(getEu());
			taskService.save(task);
			dialog.close();
			// Returns to the first page, where the newest-first ordering places a new task, after
			// recounting the pages.
			pagina = 0;
			setPagination();
			setContent();
		});
		dialogContainer.add(titulo, descricao, btnSave);
		dialog.add(dialogContainer);
		dialog.open();
	}

}
