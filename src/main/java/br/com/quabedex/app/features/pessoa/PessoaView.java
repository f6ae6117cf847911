/*
 * Shows the Pessoa records of one Cliente in a dialog that opens as soon as it is built, with a
 * grid for listing, adding, editing and deleting them. The grid pages through PessoaService,
 * filtered by the cliente field and by the text typed in the name filter. Adds and deletes change
 * the cliente's pessoas list and save the whole cliente through ClienteService, replacing the
 * cliente field with the returned object. Updates go through PessoaService.save instead, and each
 * CRUD button is shown only when the matching permission holds.
 */
package br.com.quabedex.app.features.pessoa;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pessoa.model.Pessoa;
import br.com.quabedex.app.features.pessoa.service.PessoaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class PessoaView extends Dialog implements SecurityContext
{

	private static final long serialVersionUID = 1L;

	private final PessoaService pessoaService;
	
	// Not final because add and delete replace it with the cliente returned by
	// ClienteService.salvar; the data provider reads this field on every fetch and count, so later
	// pages use the saved cliente.
	private Cliente cliente;
	
	private final ClienteService clienteService;
	
	@Autowired
	public PessoaView(PessoaService pessoaService, Cliente cliente, ClienteService clienteService) 
	{
		super();
		this.pessoaService = pessoaService;
		this.cliente = cliente;
		this.clienteService = clienteService;
		// create runs last because the CRUD listener and data provider read the three fields
		// above, and create ends by opening the dialog.
		this.create();
	}
	
	private void create()
	{

		GridCrud<Pessoa> crud = new GridCrud<>(Pessoa.class);
		
		crud.setWidth("98%");
		crud.setHeight("93%");
	
		final TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		
		crud.getCrudLayout().addFilterComponent(filter);
		crud.getAddButton().setText("Adicionar");
		
		// Sets which Pessoa properties become grid columns and in what order; getColumnByKey below
		// finds only keys named here.
		crud.getGrid().setColumns("nome", "email", "cpf", "rg", "celular", "telefone2", "nascimento", "papel");
	
		// A flex grow of 0 keeps nome and email at their fixed widths instead of sharing the spare
		// width with the other columns.
		crud.getGrid().getColumnByKey("nome").setFlexGrow(0).setWidth("250px");
		crud.getGrid().getColumnByKey("email").setFlexGrow(0).setWidth("180px");
		
		crud.getCrudFormFactory().setUseBeanValidation(true);
		// The form shows only these properties, in this order, which differs from the grid's
		// column order.
		crud.getCrudFormFactory().setVisibleProperties("nome", "cpf", "rg", "email", "celular", "telefone2", "nascimento", "papel"); 
		crud.getCrudFormFactory().setFieldType("email", EmailField.class);
		crud.getCrudFormFactory().setFieldType("nascimento", DatePicker.class);
		
		// Hiding the buttons matches the permission named on the listener method each one
		// triggers: CLIENTE_SAVE for add and update, CLIENTE_PESSOA_DELETE for delete.
		crud.getAddButton().setVisible(hasPermission("CLIENTE_SAVE"));
		crud.getUpdateButton().setVisible(hasPermission("CLIENTE_SAVE"));
		crud.getDeleteButton().setVisible(hasPermission("CLIENTE_PESSOA_DELETE"));
		
		crud.setCrudListener(new LazyCrudListener<Pessoa>() {

			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<Pessoa, Void> getDataProvider() {
								
				// The fetch reads one page using the grid query's offset and limit, and the count
				// is narrowed to int. Both must filter by the same cliente and nome, or the grid's
				// row count and its pages will disagree.
				return DataProvider.fromCallbacks(
						(CallbackDataProvider.FetchCallback<Pessoa, Void> & Serializable) query -> pessoaService.getByCliente(cliente, filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
						(CallbackDataProvider.CountCallback<Pessoa, Void> & Serializable) query -> (int) pessoaService.countByCliente(cliente, filter.getValue()));			
				
			}

			@HasPermissionMethod("CLIENTE_SAVE")
			@Override
			public Pessoa add(Pessoa pessoa) 
			{
				// The cpf is passed through StringUtil.numbersOnly before saving, as in update.
				pessoa.setCpf(StringUtil.numbersOnly(pessoa.getCpf()));
				// The new Pessoa is saved as part of the cliente through ClienteService.salvar,
				// not through PessoaService.save.
				cliente.getPessoas().add(pessoa);
				cliente = clienteService.salvar(cliente, getEu());
				return pessoa;
			}

			@HasPermissionMethod("CLIENTE_SAVE")
			@Override
			public Pessoa update(Pessoa pessoa) 
			{
				pessoa.setCpf(StringUtil.numbersOnly(pessoa.getCpf()));
				// PessoaService.save attaches the cliente when the Pessoa has none, checks cpf and
				// nome, and logs the change.
				pessoa = pessoaService.save(pessoa, cliente, getEu());
				return pessoa;
			}

			@HasPermissionMethod("CLIENTE_PESSOA_DELETE")
			@Override
			public void delete(Pessoa pessoa) 
			{
				cliente.getPessoas().remove(pessoa);
				cliente = clienteService.salvar(cliente, getEu());
				// Delete refreshes the grid itself once the cliente is saved.
				crud.refreshGrid();
			}
			
		});
		
		// Each change to the filter text reruns both the count and the page fetch, which read
		// filter.getValue() at call time.
		filter.addValueChangeListener((HasValue.ValueChangeListener<? super HasValue.ValueChangeEvent<String>> & Serializable) event -> crud.refreshGrid());
		
		Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
		
		add(UIUtils.createHeader("Pessoas da Empresa"));
		add(crud);
		
		HorizontalContainer footer = new HorizontalContainer().setHorizontalAlign(FlexComponent.JustifyContentMode.END);
		footer.setWidthFull();
		footer.add(btnFechar);
		
		add(footer);
						
		open();
		
	}		

}
