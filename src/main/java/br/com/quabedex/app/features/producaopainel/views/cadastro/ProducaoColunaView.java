/*
 * Dialog for maintaining the columns of one production panel, built on a crudui GridCrud. The grid
 * loads pages lazily from ProducaoColunasService, filtered by the name typed in the filter box.
 * Add, update and delete go through the same service, and the toolbar buttons are shown according
 * to the user's permissions. Two toolbar buttons open the stage and item-stage dialogs for the
 * selected column, but only after isValido confirms that a type and a row are chosen. Content is
 * built from the constructor, so a null panel leaves the dialog holding only a notification.
 */
package br.com.quabedex.app.features.producaopainel.views.cadastro;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.repository.PedidoItemEtapaRepository;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPainel;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPedidoItemEtapaRepository;
import br.com.quabedex.app.features.producaopainel.service.ProducaoColunasService;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPedidoEtapaService;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;

import jakarta.transaction.Transactional;

import org.vaadin.crudui.crud.CrudOperation;
import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

public class ProducaoColunaView extends Dialog implements SecurityContext {
	private static final long serialVersionUID = 1L;
	private 	final ProducaoColunasService pcs;
	private 	final PedidoEtapaService pes; 
	private 	final ProducaoPedidoEtapaService ppes;
	private 	final ProducaoPedidoItemEtapaRepository ppier;
	private 	final PedidoItemEtapaRepository pier; 
	/**
	 * The panel is fixed for the life of the dialog; listing, counting and new columns are all
	 * scoped to it.
	 */
	private final ProducaoPainel painel;
	private GridCrud<ProducaoColunas> crud ;
	private ComboBox<PedidoTipoEnum> cbTipo;

	
	public ProducaoColunaView( ProducaoColunasService pcs,	PedidoEtapaService pes,	ProducaoPedidoEtapaService ppes,
			ProducaoPedidoItemEtapaRepository ppier,PedidoItemEtapaRepository pier, ProducaoPainel painel) {
		super();
		this.pcs = pcs;
		this.pes = pes;
		this.ppes = ppes;
		this.ppier = ppier;
		this.pier = pier;
		this.painel = painel;
		// createContent runs inside the constructor, so every field it uses must be assigned
		// before this call.
		createContent();
	}
	
	private void createContent() {
		// Returning here leaves crud and cbTipo null and adds no components, so the option buttons
		// are never created.
		if (painel==null) {
			UIUtils.showNotification("Painel esta nulo");
			return;
		}
		// The type combo is not bound to the grid; it is read only by isValido and by the Etapa
		// button.
		cbTipo = new ComboBox<PedidoTipoEnum>("Selecione Tipo", PedidoTipoEnum.values() );
		cbTipo.setItemLabelGenerator(PedidoTipoEnum::name);
		crud = new GridCrud<>(ProducaoColunas.class);
		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		 
		crud.getCrudLayout().addToolbarComponent(getOptions());
		crud.getCrudLayout().addFilterComponent(filter);

		crud.getAddButton().setText("Adicionar");
		// Calling setColumns with no arguments removes the columns generated from the bean, so
		// only the four fixed-width columns below appear.
		crud.getGrid().setColumns();
		crud.getGrid().addColumn("nome").setFlexGrow(0).setWidth("250px");
		crud.getGrid().addColumn("posicaoColuna").setFlexGrow(0).setWidth("120px");
		crud.getGrid().addColumn("considerarData").setFlexGrow(0).setWidth("180px");
		crud.getGrid().addColumn("executados").setFlexGrow(0).setWidth("180px");

		crud.getCrudFormFactory().setUseBeanValidation(true);
		// The second call limits the add form to the same properties; both forms include nomeBi,
		// which is not shown as a grid column.
		crud.getCrudFormFactory().setVisibleProperties( "nome","nomeBi","posicaoColuna","considerarData","executados");
	 	crud.getCrudFormFactory().setVisibleProperties(CrudOperation.ADD,"nome","nomeBi","posicaoColuna","considerarData","executados");

	 	crud.getAddButton().setVisible(hasPermission("PAINEL_PROUCAO_SAVE"));
	 	crud.getUpdateButton().setVisible(hasPermission("PAINEL_PROUCAO_SAVE"));
	 	crud.getDeleteButton().setVisible(hasPermission("PAINEL_PRODUCAO_DELETE"));

	 	crud.setCrudListener(new LazyCrudListener<ProducaoColunas>() {
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ProducaoColunas, Void> getDataProvider() {
				// Fetch and count both read the current filter text, so paging and the total stay
				// consistent; OffsetBasedPageRequest turns the grid's offset and limit into a
				// Spring page request, and the count is narrowed to int.
				return	DataProvider.fromCallbacks(query -> 
				pcs.getColunas(painel, filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
				query -> (int) pcs.countColunas(painel, filter.getValue())
				);
			}

			@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
			@Override
			public ProducaoColunas add(ProducaoColunas pl) {
				// New columns are attached to this dialog's panel before saving, while update
				// saves whatever panel the bean already holds.
				pl.setProducaoPainel(painel );
				return pcs.save(pl);
			}

			@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
			@Override
			public ProducaoColunas update(ProducaoColunas pl) {
				return pcs.save(pl);
			}

			@SuppressWarnings("deprecation")
			@HasPermissionMethod("PAINEL_PRODUCAO_DELETE")
			@Transactional
			@Override
			public void delete(ProducaoColunas pl) {
				// Service failures are caught here, shown to the user and passed on to the grid
				// so the delete is not treated as successful.
				try {
					pcs.delete(pl);
				} catch (Exception e) {
					System.out.println(e.getMessage());
					UIUtils.showNotification("Erro ao excluir coluna: " + e.getMessage());
					throw new BusinessException(e.getMessage());
				}
				
			}});
		// Each filter change refreshes the grid, which runs both data provider callbacks again
		// with the new text.
		filter.addValueChangeListener(e -> crud.refreshGrid());
		Button fechar = UIUtils.createSmallButton("Fechar",VaadinIcon.CLOSE);
		fechar.addClickListener(e->this.close());
		this.add( UIUtils.createHeader("Configuração de Colunas"),new VerticalContainer( cbTipo, crud,fechar));
		
	}
	 
	
	/**
	 * The buttons look up crud and cbTipo only when clicked, so building them before the crud
	 * listener is set is fine.
	 */
	public HorizontalContainer getOptions () {
		Button btnEtapa = UIUtils.createSmallButton("Etapa");
		btnEtapa.addClickListener(e->{
			if (isValido()) {
				// isValido guarantees at least one selected row, so next() cannot fail here; only
				// the first selected column is used, and only this dialog receives the chosen
				// type.
				ProducaoEtapaView producaoEtapaView = new ProducaoEtapaView(pes,ppes,crud.getGrid().getSelectedItems().iterator().next(),getEu(), cbTipo.getValue() );
				producaoEtapaView.open() ;
			}
		});
		
		Button btnEtapaItem = UIUtils.createSmallButton("Etapa Item");
		btnEtapaItem.addClickListener(e->{
			if (isValido()) {
				// The item-stage dialog gets the selected column but not the chosen type, although
				// isValido still requires one.
				ProducaoItemEtapaView producaoItemEtapaView = new ProducaoItemEtapaView(getEu(),crud.getGrid().getSelectedItems().iterator().next(),ppier,pier);
				producaoItemEtapaView.open();
			}
		});
		
		return new HorizontalContainer(btnEtapa,btnEtapaItem );
	}
	/**
	 * The type is checked before the selection, so when both are missing the user sees only the
	 * type message.
	 */
	private boolean isValido (	) {
		if (cbTipo.getValue()==null) {
			UIUtils.showNotification("Selecione um tipo");
			return false;
		}
		if (crud.getGrid().getSelectedItems().size()<=0) {
			UIUtils.showNotification("Selecione uma linha");
			return false;
		}
		return true;
	}
}
