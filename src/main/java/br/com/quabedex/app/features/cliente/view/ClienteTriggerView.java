/*
 * Routed page that lists the current structure's client triggers in a lazily loaded GridCrud
 * filtered by name, with a dialog form to create or edit a trigger. The shared field trigger holds
 * the record being edited. The toolbar add button and each row's edit button set it and then call
 * edit(), which builds new form components into the fields. setTrigger() copies the form back into
 * trigger, and it is used both by Simular, which counts matching clients, and by Salvar, which
 * saves after a confirmation. The grid's built-in CRUD buttons and form fields are hidden, so all
 * editing goes through the custom dialog and the per-row buttons.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.model.ClienteTrigger;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteTagService;
import br.com.quabedex.app.features.cliente.service.ClienteTriggerService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "cliente-gatilho", layout = MainLayout.class)
@PageTitle("Gatilho atividade clientes")
@RolesAllowed("CLIENTE_GATILHO_VIEW")
public class ClienteTriggerView extends ViewFrame implements SecurityContext{
	
	private static final long serialVersionUID = 1L;
	private final ClienteTriggerService clienteTriggerService;
    private final ClienteTagService clienteTagService;
    private final UsuarioTagService usuarioTagService;
    private final PedidoTagsService pedidoTagsService;
    private final ClienteService clienteService;
    private MultiComboBox<ClienteTag> cbClienteTag;
    private MultiComboBox<PedidoTags> cbPedidoTag;
    private ComboBox<UsuarioTag> cbUsuarioTag;
    private NumberField dias;
    private Checkbox cbAtivo;
    private ClienteTrigger trigger;
    private TextField txtNome;
    private GridCrud<ClienteTrigger> crud;
    private RadioButtonGroup<PedidoTipoEnum> rbTipo;

    /**
     * Only stores the services; the UI is built in onAttach.
     */
    public ClienteTriggerView(ClienteTriggerService clienteTriggerService,
    		ClienteTagService clienteTagService,
    		UsuarioTagService usuarioTagService,
    		PedidoTagsService pedidoTagsService,
    		ClienteService clienteService) {
        super();
        this.clienteTriggerService = clienteTriggerService;
        this.clienteTagService = clienteTagService;
        this.usuarioTagService = usuarioTagService;
        this.pedidoTagsService = pedidoTagsService;
        this.clienteService = clienteService;        
     }    
   
    @Override 
    protected void onAttach(AttachEvent attachEvent) {    	
    	super.onAttach(attachEvent);
    	
    	// Content is rebuilt on every attach, replacing the previous grid. Unauthenticated users
    	// get only a notification and no content.
    	if(autenticado())
    		setViewContent(createContent());
    	else
    		showNotification("Sem permissão");      	
    }
    
	private Component createContent() {		
		crud = new GridCrud<>(ClienteTrigger.class);		
		
		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		
		Button add = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar registro");
		add.addClickListener(e -> {
			trigger = new ClienteTrigger();
			edit();
		});
		// Each button checks its permission separately: save for add and edit, delete for the
		// trash button.
		add.setEnabled(hasPermission("CLIENTE_GATILHO_SAVE"));
		
		crud.getCrudLayout().addToolbarComponent(add);
		crud.getCrudLayout().addFilterComponent(filter);
		
		crud.getGrid().setColumns();
	
		crud.getGrid().addColumn(new ComponentRenderer<>(c -> {
			Button edit = UIUtils.createSmallButton(VaadinIcon.PENCIL,"Editar registro");
			edit.addClickListener(e -> {
				// The row object itself becomes trigger, so the form changes the instance the grid
				// displays until the grid is reloaded.
				trigger = c;
				edit();
			});
			edit.setEnabled(hasPermission("CLIENTE_GATILHO_SAVE"));
			return edit;
			})).setFlexGrow(0).setWidth("50px");
		
		crud.getGrid().addColumn(new ComponentRenderer<>(c -> {
			Button trash = UIUtils.createSmallButton(VaadinIcon.TRASH,"Excluir registro");
			trash.addClickListener(e -> {
				ConfirmationDialog cd = new ConfirmationDialog("Excluir", "Confirma exclusão?");				

				cd.getCancel().addClickListener(cancel->
					cd.close()
				);

				// Deletion happens only in the confirm listener, followed by a grid refresh so the
				// row disappears.
				cd.getConfirm().addClickListener(conf -> {
					clienteTriggerService.delete(c);
					cd.close();
					crud.refreshGrid();
				});		
				
			
			});

			trash.setEnabled(hasPermission("CLIENTE_GATILHO_DELETE"));
			return trash;
			})).setFlexGrow(0).setWidth("50px"); 
		
		crud.getGrid().addColumn("nome").
		setFlexGrow(0).setWidth("250px").setHeader("Nome");
		
		// These renderers dereference dataCriacao, estruturaUsuario with its usuario, and unbox
		// ativo, so rows are expected to have them set.
		crud.getGrid().addColumn(new TextRenderer<ClienteTrigger>(p->p.getDataCriacao()
				.format(FormatDate.DATE_BR.toDTF()))).
		setFlexGrow(0).setWidth("160px").setHeader("Criação");
		
		crud.getGrid().addColumn(new TextRenderer<ClienteTrigger>(p->p.getEstruturaUsuario()
				.getUsuario().getNome())).setFlexGrow(0).
		setWidth("250px").setHeader("Usuário");
		
		crud.getGrid().addColumn("tagsCliente").setFlexGrow(0).setWidth("200px").setHeader("Tags Cliente");
		crud.getGrid().addColumn("dias").setFlexGrow(0).setWidth("80px").setHeader("Dias");
		crud.getGrid().addColumn(new TextRenderer<ClienteTrigger>(p-> 
				   p.getAtivo() ? "Ativo" : "Inativo")).setHeader("Ativo").setFlexGrow(0).setWidth("100px");			
		
		// With no properties, the built-in form would be empty; together with the hidden buttons
		// below this leaves the custom dialog as the only editor.
		crud.getCrudFormFactory().setVisibleProperties();
		
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(false);

	
		crud.setCrudListener(new LazyCrudListener<ClienteTrigger>() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ClienteTrigger, Void> getDataProvider() {
				// Both callbacks filter by the current structure and the filter text.
				// OffsetBasedPageRequest turns the grid's offset and limit into a Spring page
				// request. The count is narrowed to int for the grid.
				return DataProvider.fromCallbacks(
						query -> clienteTriggerService.
							getByEstrutura(getEstrutura(), filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
						query -> (int)clienteTriggerService.countByEstrutura(getEstrutura(), filter.getValue())
						);
			}

			@Override
			@HasPermissionMethod(value="CLIENTE_GATILHO_SAVE")
			public ClienteTrigger add(ClienteTrigger trigger) {
				// Add and update both go through save with the current user's structure.
				return clienteTriggerService.save(trigger, getEu());
			}

			@Override
			@HasPermissionMethod(value="CLIENTE_GATILHO_SAVE")
			public ClienteTrigger update(ClienteTrigger trigger) {
				return clienteTriggerService.save(trigger, getEu());
			}

			@Override
			@HasPermissionMethod(value="CLIENTE_GATILHO_DELETE")
			public void delete(ClienteTrigger trigger) {
				clienteTriggerService.delete(trigger);
			}
		});
		
		
		// A refresh re-runs both data callbacks, which read the new filter value.
		filter.addValueChangeListener(e-> {
			crud.refreshGrid();
		});
		
		return crud;
	}
    
    /**
     * Each call creates new components and reassigns the fields, so setTrigger always reads the
     * most recently opened form.
     */
    private void edit() {
    	if(trigger==null)
    		trigger = new ClienteTrigger();    		
    	
    	Dialog dialog = new Dialog();

		txtNome = new TextField("Nome Gatilho");
		txtNome.setValue(trigger.getNome() ==null ? "" : trigger.getNome());				
		// Options are all client tags of the structure. A stored comma-style tag string is turned
		// back into tag objects by the service for preselection.
		cbClienteTag = new MultiComboBox<>("Selecionar Clientes com as Tags", clienteTagService.getTags(getEstrutura()));
		cbClienteTag.setItemLabelGenerator(ClienteTag::getTag);
		if(trigger.getTagsCliente() !=null && !trigger.getTagsCliente().isBlank())				
				cbClienteTag.setValue(clienteTagService.getTags(getEstrutura(),trigger.getTagsCliente()));		
		
		rbTipo = new RadioButtonGroup<>();	
		UIUtils.setFontSize(FontSize.XXS,rbTipo);
		rbTipo.setItems(PedidoTipoEnum.values());
		// A trigger without a type starts on COMERCIAL, which also decides which activity tags are
		// offered.
		if(trigger !=null && trigger.getTipo() !=null)
			rbTipo.setValue(trigger.getTipo());
		else
			rbTipo.setValue(PedidoTipoEnum.COMERCIAL);
		
		// Changing the type reloads the activity tag options for that type. The field is assigned
		// below, which works because this listener fires only on later user changes.
		rbTipo.addValueChangeListener(e->
			cbPedidoTag.setItems(pedidoTagsService.getTags(getEstrutura(), e.getValue()))
		);
		
		cbPedidoTag = new MultiComboBox<>("Criar Atividades com as Tags"
				, pedidoTagsService.getTags(getEstrutura(), rbTipo.getValue()));
		cbPedidoTag.setWidth("150px");
		cbPedidoTag.setItemLabelGenerator(PedidoTags::getTagAndCategoria);
		// Preselection for activity and user tags is gated on tagsCliente being non-blank, so a
		// new trigger starts with both empty.
		if(trigger.getTagsCliente() !=null && !trigger.getTagsCliente().isBlank())				
			cbPedidoTag.setValue(pedidoTagsService.getTags(getEstrutura(),rbTipo.getValue(),trigger.getTagsAtividade()));			
	
		
		cbUsuarioTag = new ComboBox<>("Distribuir entre usuários que tenham a tag",
				usuarioTagService.getTags(getEstrutura()));
		cbUsuarioTag.setItemLabelGenerator(UsuarioTag::getTag);
		if(trigger.getTagsCliente() !=null && !trigger.getTagsCliente().isBlank())				
			cbUsuarioTag.setValue(usuarioTagService.getByTag(getEstrutura(),trigger.getTagUsuario()));
		
		// The field is bounded 30 to 365, while Salvar itself only rejects an empty or
		// non-positive value, for example 0.
		dias = new NumberField("Dias");
		dias.setMin(30);
		dias.setMax(365);
		if(trigger.getDias() !=null)
			dias.setValue(trigger.getDias().doubleValue());
		
		cbAtivo = new Checkbox("Ativo");
		if(trigger.getAtivo() !=null)
			cbAtivo.setValue(trigger.getAtivo());
		
		Button btnSimular = UIUtils.createSmallButton("Simular", VaadinIcon.EYE);
		btnSimular.addClickListener(e->{
			// Dias is required here because setTrigger calls intValue on it. Simulating copies the
			// form into trigger and reports how many clients currently match.
			if(dias.getValue() ==null) {
				showNotification("Dias é obrigatório");
				return;
			}
			setTrigger();
			InformationDialog.show("Simulação",
				 (clienteService.getByTrigger(getEstrutura(), trigger).size() +
						 " Clientes Nessas condições"));
		});
		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener(e -> dialog.close());
		// Reloading on close drops form values that were copied into the row but never saved.
		dialog.addOpenedChangeListener(ev -> {
			if(!ev.isOpened())
				crud.refreshGrid();
		});
		Button btnSalvar = UIUtils.createSmallButton("Salvar",VaadinIcon.INBOX);
		
		btnSalvar.addClickListener(e->{
			
			// Requires a non-blank name, at least one client tag and a positive day count.
			// Activity and user tags may stay empty.
			if(txtNome.getValue().isBlank() 
					|| cbClienteTag.getValue().size() <=0
					|| dias.getValue() ==null
					|| dias.getValue() <= 0) {
				showNotification("Nome, cliente tags, dias são obrigatórios");
				return;
			}
			
			setTrigger();
			
			// The count shown is computed from the unsaved trigger just filled by setTrigger.
			ConfirmationDialog cd = new ConfirmationDialog("Criar Gatilho", "Neste momento você tem "+
					clienteService.getByTrigger(getEstrutura(), trigger).size()+" clientes nessas condicoes.\n"
					+ "Essas atividades serão criadas amanhã.\n"
					+ "Confirma a criação?");				

			cd.getCancel().addClickListener(cancel->
				cd.close()
			);

			cd.getConfirm().addClickListener(conf -> {
				// Saving refreshes the grid and closes both dialogs. Closing the form also
				// triggers the reload registered above.
				clienteTriggerService.save(trigger,getEu());
				cd.close();
				crud.refreshGrid();
				dialog.close();
			});
			
		});
		
		VerticalContainer c = new VerticalContainer();
		c.add(txtNome, cbAtivo,cbClienteTag, dias,rbTipo,cbPedidoTag,cbUsuarioTag,
				new FooterContainer(btnFechar,btnSimular,btnSalvar));		
		dialog.add(c);
		dialog.open();
    }
    
    /**
     * Callers ensure dias is non-null, and intValue truncates, so 45.7 becomes 45. The owning
     * structure is set only when missing, so editing keeps the original owner. Null tag selections
     * leave the previous stored strings untouched.
     */
    private void setTrigger() {
    	trigger.setAtivo(cbAtivo.getValue());
		trigger.setDias(dias.getValue().intValue());
		trigger.setNome(txtNome.getValue());
		trigger.setTipo(rbTipo.getValue());
		
		if(trigger.getEstruturaUsuario() ==null) {
			trigger.setEstruturaUsuario(getEu());
		}
		
		if(cbClienteTag.getValue() !=null) {
			trigger.setTagsCliente(clienteTagService.getStringtags(cbClienteTag.getValue()));
		}
		
		if(cbUsuarioTag.getValue() !=null) {
			trigger.setTagUsuario(cbUsuarioTag.getValue().getTag());
		}
		
		if(cbPedidoTag.getValue() !=null) {
			trigger.setTagsAtividade(pedidoTagsService.getStringtags(cbPedidoTag.getValue()));
		}		
		
    
    }
}
