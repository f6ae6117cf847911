/*
 * Shows the email activities of the user's structure in a Vaadin GridCrud, loaded page by page
 * through repository callbacks. The view builds its content only when it is attached and the user
 * is authenticated. Adding and editing bypass the grid's own buttons and go through openForm,
 * which builds an EmailAtividadeForm dialog, lets only master users save, and refreshes the grid
 * when the dialog closes. Deleting uses the crud listener, which calls the service, and the delete
 * button is visible only with the matching permission.
 */
package br.com.quabedex.app.features.email;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.features.email.model.EmailAtividade;
import br.com.quabedex.app.features.email.repository.EmailAtividadeRepository;
import br.com.quabedex.app.features.email.service.EmailAtividadeService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "email-atividade", layout = MainLayout.class)
@PageTitle(value = "Disparo de E-mail")
@RolesAllowed({"ATIVIDADE_EMAIL_VIEW"})
public class EmailAtividadeView extends ViewFrame implements SecurityContext{
	
	private static final long serialVersionUID = 1L;
	
	// Injected dependencies; openForm also passes all three to each form it builds.
	private final EmailAtividadeRepository repository;
	private final PedidoEtapaService pedidoEtapaService;
	private final EmailAtividadeService emailAtividadeService;
	
	//Componentes
	private GridCrud<EmailAtividade> crud;

	@Autowired
	public EmailAtividadeView(EmailAtividadeRepository repository, PedidoEtapaService pedidoEtapaService,
							  EmailAtividadeService emailAtividadeService){
		
		this.repository = repository;
		this.emailAtividadeService = emailAtividadeService;
		this.pedidoEtapaService = pedidoEtapaService;
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Unauthenticated users get only a notification, and the view content stays empty.
		if (autenticado()) {
			setViewContent(createContent());
		} else {
			showNotification("Sem permissão");
		}
	}

	
	private Component createContent(){
		
		var btnAdd = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar registro");
		// This button replaces the built-in add button hidden below; non-master users get a
		// message and no form opens.
		btnAdd.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
			if (isMaster()) {
				openForm(new EmailAtividade());
			} else {
				showNotification("Solicite ao suporte a criação da campanha");
			}
			
		});		
		crud = new GridCrud<>(EmailAtividade.class);
		crud.getCrudLayout().addToolbarComponent(btnAdd);
		crud.getGrid().setColumns();
		
		crud.getGrid().addColumn(new ComponentRenderer<>((SerializableFunction<EmailAtividade, Button> & Serializable) p -> {
			
			var edit = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar registro");
			// The form receives the row item itself, so edits apply to that instance.
			edit.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e ->openForm(p));			
			 return edit;
		 })).setFlexGrow(0).setWidth("50px");
		
		
		// Shows the enum constant name, such as ATIVIDADE or CLIENTES.
		crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<EmailAtividade> & Serializable) p -> p.getTipo().name()))
				.setHeader("Tipo").setFlexGrow(0).setWidth("120px");
		
		crud.getGrid().addColumn(new ComponentRenderer<>((SerializableFunction<EmailAtividade, Span> & Serializable) p -> UIUtils.createBreakWrapSpan(p.getAssunto())))
				.setHeader("Assunto").setFlexGrow(0).setWidth("250px");
		
		// A true flag shows "Ativo"; false shows "Inativo".
		crud.getGrid().addColumn(new TextRenderer<>((ItemLabelGenerator<EmailAtividade> & Serializable) p -> p.getAtivo() ? "Ativo" : "Inativo"))
				.setHeader("Ativo").setFlexGrow(0).setWidth("150px");
		
		
		// A column added by property name, read through getDiasNaEtapa.
		crud.getGrid().addColumn("diasNaEtapa").setHeader("Dias").setFlexGrow(0).setWidth("80px");
				
		crud.getGrid().setColumnReorderingAllowed(true);						
		
		
		// The delete confirmation form shows only these three properties.
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.DELETE,
				"assunto", "diasNaEtapa", "mensagemHtml");
		
		// Add and update happen in the custom form, so the built-in buttons are hidden; delete
		// shows only with the ATIVIDADE_EMAIL_DELETE permission.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(hasPermission("ATIVIDADE_EMAIL_DELETE"));
		
						
		crud.setCrudListener(new LazyCrudListener<EmailAtividade>() {

			private static final long serialVersionUID = 1L;

			@Override
			@SuppressWarnings("unchecked")
			public DataProvider<EmailAtividade, Void> getDataProvider() {
				// fetch records
				return DataProvider.fromCallbacks(
				        (CallbackDataProvider.FetchCallback<EmailAtividade, Void> & Serializable) query -> {
				            // Rows are limited to the current user's structure;
				            // OffsetBasedPageRequest turns the query's offset and limit into a
				            // Pageable.
				            return repository.findByEstruturaUsuarioEstrutura(getEstrutura(),
				            		new OffsetBasedPageRequest(query)).stream();
				        },
				        (CallbackDataProvider.CountCallback<EmailAtividade, Void> & Serializable) query -> {
				           
				            // The repository count is a long and is cast to the int that the data
				            // provider needs.
				            return (int) repository.countByEstruturaUsuarioEstrutura(getEstrutura());
				        }
				);
			}

			// The built-in add and update buttons are hidden, so these return null and creation
			// and editing go through openForm.
			@Override
			public EmailAtividade add(EmailAtividade p) {
				//Não utiliza
				return null;
			}

			@Override
			public EmailAtividade update(EmailAtividade p) {
				//Não utiliza
				return null;
			}

			@Override
			public void delete(EmailAtividade p) {
				// A failure shows an error with the exception message and does not propagate, so
				// the grid stays in place.
				try {					
					emailAtividadeService.delete(p);					
				} catch (Exception e) {
					UIUtils.showError("Erro ao excluir item "+e.getMessage());
				}
			}
		});
		
		
		
		return crud;
	}
	

	
	/**
	 * Abre formulário de cadastro da atividade de e-mail
	 * @param p atividade a editar ou nova
	 */
	private void openForm(EmailAtividade p) {
		
		// Each call builds a new form bound to the current user and to the given activity, which
		// is either new or taken from the grid.
		var form = new EmailAtividadeForm(getEu(), p, pedidoEtapaService, emailAtividadeService, repository);
		
		form.getBtnSalvar().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) salvar -> {
			
			// Non-master users can open the edit form, but this check stops them from saving.
			if (!isMaster()) {
				showNotification("Apenas o suporte consegue fazer alterações em campanhas");
				return;
			}
			
			// The form's validation errors are shown, and save is not called while any remain.
			if (!form.getErros().isEmpty()) {
				showNotification(form.getErros());
				return;
			}
					
			(form).save();
			// Closing the dialog fires the opened-change listener below, which reloads the grid.
			form.close();
		});
		
		
		form.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) e -> {
			// The grid reloads on every close, whether the user saved or cancelled.
			if(!e.isOpened()) {
				crud.refreshGrid();
			}
		});
		
		
		
	}
	
}
