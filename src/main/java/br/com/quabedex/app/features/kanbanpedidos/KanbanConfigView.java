/*
 * Admin screen, shown only to authenticated master users, that lists and edits per-user Kanban
 * queue assignments (user, stage, position) for the current structure. onAttach builds the
 * content, where a lazily paged GridCrud reads rows through KanbanPedidosService using two text
 * filters and two radio groups, and each filter change calls refreshGrid. New rows come from
 * addDialog, which saves every chosen user–stage pair instead of using the crud's own add form.
 * Toolbar buttons export the data, delete the selected rows, or delete all queues of the structure
 * after confirmation.
 */
package br.com.quabedex.app.features.kanbanpedidos;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.DownloadDialog;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.kanbanpedidos.service.KanbanPedidosService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

@Route(value = "kanban-config", layout = MainLayout.class)
@PageTitle("Kanban Config")
@RolesAllowed({"MASTER"})
public class KanbanConfigView extends ViewFrame implements SecurityContext{

	private static final long serialVersionUID = 1L;
	private final KanbanPedidosService kanbanService;
	private final EstruturaUsuarioService eus;
	private final UsuarioHierarquiaService hierarquiaService;
	private final PedidoEtapaService pedidoEtapaService;
	
	// These fields are assigned only inside createContent; the listeners and data provider that
	// read them run only after it has finished.
	private GridCrud<KanbanPedidos> crud;
	private RadioButtonGroup<PedidoTipoEnum> rbTipo;
	private RadioButtonGroup<String> rbAtivo;
	private DownloadDialog dd;

	
	public KanbanConfigView(KanbanPedidosService kanbanService, EstruturaUsuarioService eus,
			PedidoEtapaService pedidoEtapaService,  UsuarioHierarquiaService hierarquiaService) {
		this.kanbanService = kanbanService;
		this.hierarquiaService = hierarquiaService;
		this.eus = eus;
		this.pedidoEtapaService = pedidoEtapaService;
	}

	// Content is built on attach rather than in the constructor, so the authentication and master
	// check runs every time the view is attached; a failed check leaves the view empty and only
	// shows a notification.
	@Override
	 protected void onAttach(AttachEvent attachEvent) {
			    super.onAttach(attachEvent);
			    if (autenticado() && isMaster()) {
			                setViewContent(createContent());
			    } else {
			    	showNotification("Sem permissão");
			    }
	}
	
	private Component createContent() {
		
		dd = new DownloadDialog();
		rbTipo = new RadioButtonGroup<>();
		rbTipo.setItems(PedidoTipoEnum.values());
		// The default is set before the listener is added, so no refresh fires while crud is still
		// null; the listener only runs on later user changes, after crud exists.
		rbTipo.setValue(PedidoTipoEnum.COMERCIAL);
		rbTipo.addValueChangeListener(e->crud.refreshGrid());
		
		rbAtivo = new RadioButtonGroup<>("Situação Usuário");
		rbAtivo.setItems("Ativo","Inativo");
		rbAtivo.setValue("Ativo");
		rbAtivo.addValueChangeListener(e->crud.refreshGrid());
		UIUtils.setFontSize(FontSize.XXS, rbTipo, rbAtivo);
		
		crud = new GridCrud<>(KanbanPedidos.class);
		TextField filterUsuario = new TextField("Filtrar Usuário");
		filterUsuario.setWidth("200px");
		TextField filterEtapa = new TextField("Filtrar Etapa");
		filterEtapa.setWidth("200px");
		
		Button btnAdicionar = UIUtils.createSmallButton("Adicionar", VaadinIcon.PLUS, "Adicionar Kanban");
		// Without KANBAN_CONFIG_SAVE the button stays visible but disabled.
		btnAdicionar.setEnabled(hasPermission("KANBAN_CONFIG_SAVE"));
		btnAdicionar.addClickListener(e->{
			addDialog();
		});
		
		Button btnExport = UIUtils.createSmallButton("Exportar", VaadinIcon.TABLE, "Exportar dados de kanban");
		btnExport.addClickListener(e->{
			// The service builds the spreadsheet for the current structure, and the dialog offers
			// it for download under a fixed file name.
			dd.open(kanbanService.export(getEstrutura()), "Exportacao-dados-kanban.xlsx", true);
		});
		
		Button btnDel = UIUtils.createSmallButton("Excluir Selecionados", VaadinIcon.TRASH, "Excluir todos os selecionados");
		btnDel.addClickListener(e->{
			// An empty selection only shows a warning; otherwise a confirmation dialog is built,
			// and on confirm the whole selected set goes to the service in one call before the
			// grid reloads.
			if(crud.getGrid().getSelectedItems().size() <= 0) {
				showNotification("Selecione pelo menos 1 para excluir");
			}else {
				ConfirmationDialog cd = new ConfirmationDialog("Excluir","COnfirma a exclusão de " + crud.getGrid().getSelectedItems().size() + " filas de kanban?");
				cd.getCancel().addClickListener(can->cd.close());
				cd.getConfirm().addClickListener(conf->{
					cd.close();
					kanbanService.delete(crud.getGrid().getSelectedItems());
					showNotification("Deletados com sucesso");
					crud.refreshGrid();
				});
			}
				
		});
		
		Button btnMulti = UIUtils.createSmallButton("Habilitar Multi");
		btnMulti.setVisible(isMaster());
		btnMulti.addClickListener(e->{
			// The button text holds the toggle state: "Habilitar Multi" means the grid is in
			// single selection and a click switches it to multi, where bulk delete can act on many
			// rows.
			if(btnMulti.getText().equals("Habilitar Multi")) {
				crud.getGrid().setSelectionMode(Grid.SelectionMode.MULTI);
				btnMulti.setText("Desabilitar Multi");
			}else {
				crud.getGrid().setSelectionMode(Grid.SelectionMode.SINGLE);
				btnMulti.setText("Habilitar Multi");
			}
		});
		
		Button btnZerar = UIUtils.createSmallButton("ZERAR KANBAN", "Zera TODAS AS FILAS DO KANBAN DA ESTRUTURA");
		btnZerar.setVisible(isMaster());
		btnZerar.addClickListener(e->{
			ConfirmationDialog cd = new ConfirmationDialog("Excluir","COnfirma a exclusão de TODAS as filas do kanban de TODOS os usuários desta estrutura?");
			cd.getCancel().addClickListener(can->cd.close());
			cd.getConfirm().addClickListener(conf->{
				cd.close();
				// Removes every queue of every user in the current structure, not only the rows
				// matched by the filters.
				kanbanService.zerar(getEstrutura());
				showNotification("Deletados com sucesso");
				crud.refreshGrid();
			});
		});
		
		crud.getAddButton().setText("Adicionar");
		
		crud.getCrudLayout().addToolbarComponent(new HorizontalContainer(btnAdicionar, btnExport, btnDel, btnMulti, btnZerar));

		// Calling setColumns with no names clears the columns generated from the bean, so only the
		// four added below are shown.
		crud.getGrid().setColumns();
		
		
		// The renderers follow estruturaUsuario to usuario and pedidoEtapa, so each row needs
		// these links set for its cells to render.
		crud.getGrid().addColumn(new ComponentRenderer<>(p->UIUtils.createBreakWrapSpan(p.getEstruturaUsuario().getUsuario().getNome())))
			.setHeader("Usuário")
			.setFlexGrow(0)
			.setWidth("250px");
		
		crud.getGrid().addColumn(new ComponentRenderer<>(p->UIUtils.createBreakWrapSpan(p.getEstruturaUsuario().getUsuario().getLogin())))
			.setHeader("Login")
			.setFlexGrow(0)
			.setWidth("250px");
		
		crud.getGrid().addColumn(new ComponentRenderer<>(p->UIUtils.createBreakWrapSpan(p.getPedidoEtapa().getNome())))
			.setHeader("Etapa")
			.setFlexGrow(0)
			.setWidth("250px");
		
		
		crud.getGrid().addColumn("position")
			.setHeader("Posição")
			.setFlexGrow(0)
			.setWidth("160px");
		
		crud.getCrudFormFactory().setUseBeanValidation(true);
		// The update form exposes only position, so user and stage of an existing row can't be
		// changed there; the delete form shows id and position for confirmation.
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.UPDATE, "position");
		crud.getCrudFormFactory().setVisibleProperties(CrudOperation.DELETE, "id", "position");

		// The built-in add button is hidden and its role taken by btnAdicionar, which opens
		// addDialog; update and delete show only with their permissions.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(hasPermission("KANBAN_CONFIG_SAVE"));
		crud.getDeleteButton().setVisible(hasPermission("KANBAN_CONFIG_DELETE"));

		crud.setCrudListener(new LazyCrudListener<KanbanPedidos>() {
				private static final long serialVersionUID = 1L;

				@Override
			    public DataProvider<KanbanPedidos, Void> getDataProvider() {
			        // The first callback fetches one page, with OffsetBasedPageRequest turning the
			        // grid query's offset and limit into a page request; the second gives the
			        // total row count cast to int. Both read the same filters, and rbAtivo maps
			        // "Ativo" to true and "Inativo" to false.
			        return DataProvider.fromCallbacks(
			              query -> {
			                   return kanbanService.getKanban(getEstrutura(), filterUsuario.getValue(), filterEtapa.getValue(), 
			                		rbTipo.getValue(), rbAtivo.getValue().equals("Ativo"), new OffsetBasedPageRequest(query)).stream();
			            },
			              query -> (int)kanbanService.countKanban(getEstrutura(), filterUsuario.getValue(), filterEtapa.getValue(), 
			                		rbTipo.getValue(), rbAtivo.getValue().equals("Ativo")));
			    }

				// Add and update both call save; each listener method declares the permission it
				// needs through HasPermissionMethod.
				@Override
				@HasPermissionMethod("KANBAN_CONFIG_SAVE")
				public KanbanPedidos add(KanbanPedidos item) {
					return kanbanService.save(item);
				}

				@Override
				@HasPermissionMethod("KANBAN_CONFIG_SAVE")
				public KanbanPedidos update(KanbanPedidos item) {
					return kanbanService.save(item);
				}

				@Override
				@HasPermissionMethod("KANBAN_CONFIG_DELETE")
				public void delete(KanbanPedidos item) {
					kanbanService.delete(item);
					
				}
		});

		crud.setWidthFull();
		crud.setHeightFull();
		// The text filters refresh the grid on each value change, the same as the radio groups.
		filterUsuario.addValueChangeListener(e->crud.refreshGrid());
		filterEtapa.addValueChangeListener(e->crud.refreshGrid());
		
		HorizontalContainer filter = new HorizontalContainer(filterUsuario, rbTipo, filterEtapa, rbAtivo);
		VerticalContainer cGrid = new VerticalContainer(crud);
		cGrid.setWidth("100%");
		cGrid.setHeight("100%");
		VerticalContainer main = new VerticalContainer(filter, cGrid);
		main.setWidthFull();
		main.setHeightFull();
		
		return main;
	
	}
	
	private void addDialog() {
		Dialog dialog = new Dialog();
		dialog.setWidth("400px");
		
		// Users come from the hierarchy of the logged user and stages from the active ones of the
		// structure for the type chosen in rbTipo, so the stage list follows that filter at the
		// time the dialog opens.
		MultiComboBox<HierarquiaDTO> cbUsuario = new MultiComboBox<>("Usuario", hierarquiaService.getHierarquiaDto(getEu(), Boolean.TRUE));
		cbUsuario.setItemLabelGenerator(HierarquiaDTO::getLoginAndPerfil);
		cbUsuario.setWidth("400px");
		
		MultiComboBox<PedidoEtapa> cbEtapa = new MultiComboBox<>("Fila", pedidoEtapaService.getAtivos(getEstrutura(), rbTipo.getValue()));
		cbEtapa.setItemLabelGenerator(PedidoEtapa::getNome);
		cbEtapa.setWidth("400px");
		
		NumberField posicao = new NumberField("Posição");
		// The field limits input to 1–99 and starts at 1; the check on confirm also rejects null
		// or values under 1 after truncation, e.g. 1.7 is saved as position 1.
		posicao.setValue(1.00);
		posicao.setMax(99.00);
		posicao.setMin(1.00);
		
		Button close = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "Fechar");
		close.addClickListener(e->dialog.close());

		Button confirm = UIUtils.createSmallButton("Confirmar", VaadinIcon.CHECK, "Confirmar");
		confirm.addClickListener(e->{
			if((cbUsuario.getValue().size() > 0) && (cbEtapa.getValue().size() > 0) && posicao.getValue() != null && (posicao.getValue().intValue() > 0)) {
				String erro = "";
				// Saves one row per user and stage pair, e.g. 2 users and 3 stages give 6 saves;
				// each save has its own try, so a failure is recorded and the remaining pairs are
				// still saved.
				for(HierarquiaDTO h : cbUsuario.getValue()) {
					for(PedidoEtapa pe : cbEtapa.getValue()) {
						// The structure user is fetched again on every inner pass, once per stage
						// for the same user.
						EstruturaUsuario eu = eus.getById(h.getEstruturaUsuarioId());
						
						KanbanPedidos kp = new KanbanPedidos();
						// Background color and name are stored as empty strings, so
						// KanbanColunaView.create applies no background for these rows.
						kp.setBackgroundColor("");
						kp.setEstruturaUsuario(eu);
						kp.setNome("");
						kp.setPedidoEtapa(pe);
						kp.setPosition(posicao.getValue().intValue());
						try {
							kanbanService.save(kp);
						}catch(Exception ex) {
							erro += ex.getMessage() + "\n";
						}
					}
				}
				// The dialog closes and the grid reloads even if some saves failed; the
				// notification then shows all error messages, one per line, instead of the success
				// text.
				dialog.close();
				crud.refreshGrid();
				if(erro.isEmpty()) {
					showNotification("Inserido com sucesso");
				}else {
					showNotification(erro);
				}
			}else {
				showNotification("Selecione um usuario, uma etapa e informe uma posicao");
			}
			
		});
		
		dialog.add(new VerticalContainer(cbUsuario, cbEtapa, posicao), new FooterContainer(close, confirm));
		dialog.open();
		
	}
	
	
	
}
