/*
 * Builds a dialog that manages which order stages (PedidoEtapa) are linked to one production
 * column. A combo box lists the active stages for the user's estrutura and the given
 * PedidoTipoEnum. Its add button saves a new ProducaoPedidoEtapa that ties the chosen stage to the
 * column, then refreshes the grid. The grid loads rows lazily from ProducaoPedidoEtapaService,
 * limited to the column and narrowed by the name filter. Its delete action removes a link through
 * the same service.
 */
package br.com.quabedex.app.features.producaopainel.views.cadastro;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.config.annotations.HasPermissionMethod;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoEtapa;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPedidoEtapaService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.renderer.TextRenderer;

import org.vaadin.crudui.crud.LazyCrudListener;
import org.vaadin.crudui.crud.impl.GridCrud;
import org.vaadin.data.spring.OffsetBasedPageRequest;

public class ProducaoEtapaView extends Dialog implements SecurityContext{
	
	private static final long serialVersionUID = 1L;
	private final PedidoEtapaService pes;
	private final ProducaoPedidoEtapaService ppes;
	private final ProducaoColunas coluna;
	private final EstruturaUsuario eu;
	private final PedidoTipoEnum pte;
	
	public ProducaoEtapaView(PedidoEtapaService pes, ProducaoPedidoEtapaService ppes, ProducaoColunas coluna,
			EstruturaUsuario eu,PedidoTipoEnum pte) {
		this.pes = pes;
		this.pte = pte;
		this.ppes = ppes;
		this.coluna = coluna;
		this.eu = eu;
		// createContent is called last because it reads every field assigned above.
		createContent();
	}
	
	private void createContent() {
		// With no column the dialog gets no size and no content, but the constructor still returns
		// normally.
		if(coluna == null) {
			UIUtils.showNotification("Coluna esta nula");
			return;
		}
		
		this.setWidth("600px");
		this.setHeight("650px");
		
		GridCrud<ProducaoPedidoEtapa> crud = new GridCrud<>(ProducaoPedidoEtapa.class);
		
		// The stage list is fetched once, when the dialog is built, so stages activated later
		// appear only in a newly built dialog.
		ComboBox<PedidoEtapa> cbEtapa = new ComboBox<PedidoEtapa>("Etapa Pedido", pes.getAtivos(eu.getEstrutura(),pte));
		cbEtapa.setItemLabelGenerator(PedidoEtapa::getNomeAndOrigem);
		cbEtapa.setWidth("450px");
		
		Button add = UIUtils.createSmallButton(VaadinIcon.PLUS, "Adicionar etapa");
		add.addClickListener(event->{
			if(cbEtapa.getValue() == null) {
				UIUtils.showNotification("Selecione uma etapa para inserir");
				return;
			}
			ProducaoPedidoEtapa ppe = new ProducaoPedidoEtapa();
			ppe.setPedidoEtapa(cbEtapa.getValue());
			ppe.setProducaoColunas(coluna);
			// The link is saved before refreshGrid so that the data provider's next query includes
			// the new row.
			ppes.save(ppe);
			crud.refreshGrid();
		});
		
		TextField filter = new TextField();
		filter.setPlaceholder("Filtrar por nome");
		filter.setClearButtonVisible(true);
		crud.getCrudLayout().addFilterComponent(filter);
		
		// Calling setColumns with no arguments drops the columns GridCrud generated from the bean
		// properties, leaving only the two text columns added below.
		crud.getGrid().setColumns();
		// Both columns read through getPedidoEtapa(), so each row needs a stage, and the Origem
		// column also needs that stage to have a pedidoOrigem.
		crud.getGrid()
		    .addColumn(new TextRenderer<>(item -> item.getPedidoEtapa().getNome()))
		    	.setFlexGrow(0)
		    	.setWidth("350px")
		    	.setHeader("Etapa");
		crud.getGrid()
		 	.addColumn(new TextRenderer<>(item->item.getPedidoEtapa().getPedidoOrigem().getNome()))
		 		.setFlexGrow(0)
		 		.setWidth("250px")
		 		.setHeader("Origem");
		
		// With the built-in add and update buttons hidden, rows enter only through the combo box
		// button above and are never edited in place; delete is shown only with
		// PAINEL_PRODUCAO_DELETE.
		crud.getAddButton().setVisible(false);
		crud.getUpdateButton().setVisible(false);
		crud.getDeleteButton().setVisible(hasPermission("PAINEL_PRODUCAO_DELETE"));
		
		crud.setCrudListener(new LazyCrudListener<ProducaoPedidoEtapa>() {
			
			private static final long serialVersionUID = 1L;

			@Override
			public DataProvider<ProducaoPedidoEtapa, Void> getDataProvider() {
				// The first callback fetches one page by turning the grid query's offset and limit
				// into a Spring page request; the second returns the total for the same column and
				// filter, narrowed to int. The filter text is read on every call, which is why the
				// filter listener below only has to refresh.
				return DataProvider.fromCallbacks(query -> ppes
						.getEtapas(coluna, filter.getValue(), new OffsetBasedPageRequest(query)).stream(),
						query -> (int) ppes.countEtapas(coluna, filter.getValue()));
			}

			@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
			@Override
			public ProducaoPedidoEtapa add(ProducaoPedidoEtapa pl) {
				return null;
			}

			@HasPermissionMethod("PAINEL_PROUCAO_SAVE")
			@Override
			public ProducaoPedidoEtapa update(ProducaoPedidoEtapa pl) {
				return null;
			}

			@HasPermissionMethod("PAINEL_PRODUCAO_DELETE")
			@Override
			public void delete(ProducaoPedidoEtapa pp) {
				ppes.delete(pp);
			}
		});
		
		filter.addValueChangeListener(event -> crud.refreshGrid());
		
		Button fechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		fechar.addClickListener(event->this.close());
		
		// coluna is known to be non-null here because of the early return at the top.
		this.add(
				UIUtils.createHeader("Configurações Etapa Pedido coluna: "+coluna.getNome()),
				new HorizontalContainer(cbEtapa,add),
				new VerticalContainer(crud,fechar)
		);
	}

}
