/*
 * Builds a dialog for choosing which order-item stages (PedidoItemEtapa) belong to one production
 * column. The multi-select lists every item stage of the user's estrutura and starts out holding
 * the stages already linked to the column. Saving replaces the column's links as a whole: the
 * existing rows are deleted, one new ProducaoPedidoItemEtapa is saved per selected stage, and the
 * dialog closes.
 */
package br.com.quabedex.app.features.producaopainel.views.cadastro;

import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;
import br.com.quabedex.app.features.pedido.repository.PedidoItemEtapaRepository;
import br.com.quabedex.app.features.producaopainel.model.ProducaoColunas;
import br.com.quabedex.app.features.producaopainel.model.ProducaoPedidoItemEtapa;
import br.com.quabedex.app.features.producaopainel.repository.ProducaoPedidoItemEtapaRepository;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProducaoItemEtapaView extends Dialog implements SecurityContext{
	
	private static final long serialVersionUID = 1L;
	private final EstruturaUsuario eu;
	private final ProducaoColunas coluna;
	private final ProducaoPedidoItemEtapaRepository ppier;
	private final PedidoItemEtapaRepository pier;
	
	public ProducaoItemEtapaView(EstruturaUsuario eu, ProducaoColunas coluna,
			ProducaoPedidoItemEtapaRepository ppier, PedidoItemEtapaRepository pier) {
		this.eu = eu;
		this.coluna = coluna;
		this.ppier = ppier;
		this.pier = pier;
		createContent();
	}
	
	private void createContent() {
		if(coluna == null) {
			UIUtils.showNotification("Linha esta nula");
			return;
		}
		this.setWidth("600px");
		this.setHeight("650px");
		
		// Unlike the order-stage dialog, this list is not filtered to active stages; it holds
		// every item stage of the estrutura.
		MultiComboBox<PedidoItemEtapa> cbItemEtapa = new MultiComboBox<>("Etapa do Item", pier.findByEstrutura(eu.getEstrutura()));
		cbItemEtapa.setItemLabelGenerator(PedidoItemEtapa::getNomeAndOrigem);
		
		// Existing links become the initial selection, so the dialog opens showing what is stored;
		// with no links the box starts empty.
		List<ProducaoPedidoItemEtapa> listaItem = ppier.findByProducaoColunas(coluna);
		if(listaItem.size() > 0) {
			Set<PedidoItemEtapa> value = new HashSet<>();
			for(ProducaoPedidoItemEtapa ppie : listaItem) {
				value.add(ppie.getPedidoItemEtapa());
			}
			cbItemEtapa.setValue(value);
		}
		
		Button salvar = UIUtils.createSmallButton(VaadinIcon.INBOX, "Salvar registro");
		salvar.addClickListener(event->{
			// An empty selection is rejected before anything is deleted, so this dialog never
			// leaves a column with zero item stages.
			if(cbItemEtapa.getValue() == null || cbItemEtapa.getValue().size() <= 0) {
				UIUtils.showNotification("Selecione pelo menos uma etapa do item");
				return;
			}
			
			// Deleting first makes the save a full replacement: with A and B stored and B and C
			// selected, the column ends with B and C, and A is gone.
			ppier.deleteByProducaoColunas(coluna);
			
			for(PedidoItemEtapa pie : cbItemEtapa.getValue()) {
				ProducaoPedidoItemEtapa ppie = new ProducaoPedidoItemEtapa();
				ppie.setPedidoItemEtapa(pie);
				ppie.setProducaoColunas(coluna);
				ppier.save(ppie);
			}
			
			UIUtils.showNotification("Atualizado com sucesso");
			// The dialog closes only after a successful save; a rejected selection keeps it open.
			this.close();
		});
		
		Button close = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE,"");
		// Closing here skips the save, so selection changes are dropped and the stored links stay
		// as they were.
		close.addClickListener(event->this.close());
		
		this.add(
				new VerticalContainer(cbItemEtapa, new HorizontalContainer(close,salvar))
		);
	}

}
