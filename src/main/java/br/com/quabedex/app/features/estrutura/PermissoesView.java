/*
 * Vaadin view for granting or revoking one chosen permission across a filtered list of users. The
 * permission combo sets rulesSelected, and each filter change (permission, radio filter, profile
 * or name search) calls povoaUsuarios, which reloads lista and the grid from
 * EstruturaUsuarioService. Each row's checkbox shows whether that user's comma-separated rules
 * hold rulesSelected and sends one update when toggled. The footer buttons apply the same change
 * to every user in lista after a confirmation. The content is built in onAttach only when
 * autenticado() returns true.
 */
package br.com.quabedex.app.features.estrutura;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioPermissaoDTO;
import br.com.quabedex.app.features.estrutura.dto.PermissaoFilterEnum;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.security.Roles;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Route(value = "permissoes", layout = MainLayout.class)
@PageTitle("Permissões")
@RolesAllowed("PERMISSOES_VIEW")
public class PermissoesView extends ViewFrame implements SecurityContext {
	
	private static final long serialVersionUID = 1L;
	private final EstruturaUsuarioService euService;
	private Grid<EstruturaUsuarioPermissaoDTO> gridEu; 
	private RadioButtonGroup<PermissaoFilterEnum> rb;	
	/**
	 * Rows shown in the grid; replaced on each reload and used by the footer buttons as the users
	 * to change.
	 */
	private List<EstruturaUsuarioPermissaoDTO> lista;
	/**
	 * Permission chosen in cbRules; while it is null the grid stays empty and no rows are loaded.
	 */
	private String rulesSelected;
	private TextField filterName;
	private ComboBox<UsuarioPerfilEnum> perfil;
	
	public PermissoesView(EstruturaUsuarioService estruturaUsuarioService) {
		this.euService = estruturaUsuarioService;
	}
	
	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// The content is built again on every attach, so the components and the fields that point
		// to them are recreated each time.
		if(autenticado())
			setViewContent(create());		
	}
	
	public VerticalContainer create() {
		
		VerticalContainer mainContainer = new VerticalContainer();
		mainContainer.setWidthFull();
		
		// Built from the DTO class, which adds a column for each property; the later setColumns
		// call with no names removes them, so only the columns added below remain.
		gridEu = new Grid<EstruturaUsuarioPermissaoDTO>(EstruturaUsuarioPermissaoDTO.class);	
		
		Button btnFilter = UIUtils.createSmallButton(VaadinIcon.SEARCH, "Filtrar");
		// The search runs only on this button; typing in filterName alone does not reload.
		btnFilter.addClickListener(e -> povoaUsuarios());
		filterName = new TextField();
		filterName.setPlaceholder("Login Usuário");
		filterName.setSuffixComponent(btnFilter);
		filterName.setWidth("400px");
		filterName.setClearButtonVisible(true);
		
		ComboBox<String> cbRules = new ComboBox<String>();
		cbRules.setLabel("Permissão");
		cbRules.setItems(new Roles().getAll());
		cbRules.setWidth("400px");
		
		rb = new RadioButtonGroup<PermissaoFilterEnum>();
		rb.setItems(PermissaoFilterEnum.values());
		rb.addValueChangeListener(e -> povoaUsuarios());
		rb.setValue(PermissaoFilterEnum.TODOS);
		
		perfil = new ComboBox<UsuarioPerfilEnum>("Perfil", UsuarioPerfilEnum.values());
		perfil.setItemLabelGenerator(UsuarioPerfilEnum::name);
		perfil.addValueChangeListener(e -> povoaUsuarios());
		
		UIUtils.setFontSize(FontSize.S, rb);		
		
		Button btnAtribuirTodos = UIUtils.createSmallButton("Atribuir Todos", VaadinIcon.FILE_ADD, "Atribuir permissão a todos os usuários");
		btnAtribuirTodos.addClickListener(e -> {
			// An empty lista means no permission is chosen or no user matched, so nothing is
			// changed.
			if(lista == null || lista.size() <= 0) {
				showNotification("Nao há nada selecionado");
				return;
			}
			ConfirmationDialog confirm = new ConfirmationDialog("Alteração nas Permissão", "Confirma atribuição da permissão de todos os usuários?");
			confirm.getCancel().addClickListener(bc -> confirm.close());
			confirm.getConfirm().addClickListener(c -> {
				confirm.close();
				// Closes the dialog, then grants rulesSelected to every user in lista and reloads.
				all(true);
			});
		});		
		
		Button btnRevogarTodos = UIUtils.createSmallButton("Revogar Todos", VaadinIcon.FILE_REMOVE, "Revogar permissão de todos os usuários");
		btnRevogarTodos.addClickListener(e -> {
			if(lista == null || lista.size() <= 0) {
				showNotification("Nao há nada selecionado");
				return;
			}
			ConfirmationDialog confirm = new ConfirmationDialog("Alteração nas Permissão", "Confirma revogação da permissão de todos os usuários?");
			confirm.getCancel().addClickListener(bc -> confirm.close());
			confirm.getConfirm().addClickListener(c -> {
				confirm.close();
				all(false);
			});					
		});
		
		// Configura Grid
		gridEu.setColumns();
		// Checkbox de alteração da permissão selecionada
		gridEu.addColumn(new ComponentRenderer<>(eg -> {
			// The checkbox starts from the row's rules; a toggle sends one update for the row's
			// getEstruturaId without reloading, so the Permissões column keeps its old text until
			// the next reload.
			Checkbox cb = new Checkbox(checkPermission(eg));
			cb.addValueChangeListener(e -> changePermission(eg.getEstruturaId(), e.getValue()));
			return cb;
            })).setFlexGrow(0).setWidth("80px").setHeader("Alterar");
		gridEu.addColumn("login").setFlexGrow(0).setHeader("Login").setWidth("300px");
		gridEu.addColumn("perfil").setFlexGrow(0).setHeader("Perfil").setWidth("200px");
		gridEu.addColumn("rules").setHeader("Permissões").setFlexGrow(0).setWidth("450px");
		
		cbRules.addValueChangeListener(e -> {
			// Stored before the reload because povoaUsuarios, the checkboxes and the bulk buttons
			// all read rulesSelected.
			rulesSelected = e.getValue();
			povoaUsuarios();
		});
		
		FlexBoxLayout footer = new FlexBoxLayout(FlexLayout.FlexDirection.ROW).setSpacingM();
		footer.add(btnAtribuirTodos, btnRevogarTodos);
		footer.setAlignItems(FlexComponent.Alignment.BASELINE);
		
		mainContainer.add(cbRules, rb, perfil, filterName, gridEu, footer);
		
		return mainContainer;
	}
	
	private void all(Boolean ativar) {
		Set<Long> op = new HashSet<Long>();
		// Collects the rows' getEstruturaId values into a set, so duplicates collapse, for one
		// bulk update; the reload then refreshes checkboxes and rules text.
		lista.forEach(e -> op.add(e.getEstruturaId()));
		 
		euService.updatePermission(op, rulesSelected, ativar);
		povoaUsuarios();
	}
	
	private void changePermission(Long id, boolean ativar) {
		Set<Long> op = new HashSet<Long>();
		op.add(id);
		euService.updatePermission(op, rulesSelected, ativar);
	}
	
	private boolean checkPermission(EstruturaUsuarioPermissaoDTO permissao) {
		// Matches each comma-separated entry exactly: rules A,B with B selected gives a checked
		// box, a null rules value gives an unchecked one, and an entry with a space after the
		// comma does not match.
		return permissao.getRules() != null && Arrays.asList(permissao.getRules().split(",")).contains(rulesSelected);
	}
	
	private void povoaUsuarios() {
		// With no role selected the grid and lista are emptied.
		if(rulesSelected == null) {
			lista = new ArrayList<EstruturaUsuarioPermissaoDTO>();
			gridEu.setItems(lista);
		}else {
			boolean justActive = rb.getValue().equals(PermissaoFilterEnum.TODOS);
			lista = euService.getEstruturaUsuarioPermission(getEu(), rulesSelected, rb.getValue(), filterName.getValue(), perfil.getValue(), justActive);
			gridEu.setItems(lista);
		}
	}
	
}
