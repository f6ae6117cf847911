/*
 * Shows MASTER users a card where they type a list of order identifiers and, after confirming,
 * hands that list and the result of getEu() to PedidoDeleteService. The card is built in onAttach,
 * and only when both the autenticado() and isMaster() checks pass; otherwise the user only gets a
 * notification. The confirmation step reads the list, calls the service, closes the dialog, clears
 * the field and tells the user the process has started.
 */
package br.com.quabedex.app.features.producaopainel.views;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.service.PedidoDeleteService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "baixar-excluir-pedidos", layout = MainLayout.class)
@PageTitle("Baixar/Excluir pedidos manualmente")
@RolesAllowed(value = {"MASTER"})
public class ExcluirPedidosView extends ViewFrame  implements SecurityContext {
	private static final long serialVersionUID = 1L;

	private final PedidoDeleteService pedidoDeleteService;
	
	@Autowired
	public ExcluirPedidosView( PedidoDeleteService pedidoDeleteService) {
		 
		this.pedidoDeleteService = pedidoDeleteService;
	}

	// The content is built on attach rather than in the constructor, so the permission checks run
	// each time the view is attached; when they fail, setViewContent is never called.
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
		FlexBoxLayout main = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN ).setSpacingM();
		main.setAlignItems(FlexComponent.Alignment.CENTER);
		Card card = new Card();
		card.setMaxWidth("400px");
 		card.setHeader("Excluir pedidos");
		card.getContentBox().setAlignItems(FlexComponent.Alignment.BASELINE);
 		ListField listaPedido = new ListField( ListFieldTypeEnum.GENERIC_STRING,"Lista Pedidos COMERCIAL OU POS_VENDA ");
		Button btnEx = UIUtils.createSmallButton("Excluir",VaadinIcon.TRASH,"Excluir pedidos");
		// createContent is only reached when isMaster() is true, so this repeats the onAttach
		// check for the button itself.
		btnEx.setVisible(isMaster());
		btnEx.addClickListener(e->{
			// An empty list stops here with a message and no confirmation dialog is created.
			if (listaPedido.getValue().size()<=0) {
				showNotification("Informe pelo menos um pedido");
			}else {
 				// Each click creates a fresh dialog with its own listeners, so repeated clicks
 				// never stack handlers on one dialog.
 				ConfirmationDialog cd = new ConfirmationDialog("Exclusão","Confirma a exclusão dos pedidos informados?");
 				cd.getCancel().addClickListener(cancel->cd.close());
				cd.getConfirm().addClickListener(confirm->{
					// The list is read when Confirm is clicked, so values edited after pressing
					// Excluir are the ones sent; the field is cleared only after the service call
					// returns without throwing.
					pedidoDeleteService.deletarByLista(listaPedido.getValue(), getEu());
					cd.close();
					listaPedido.clear();
					showNotification("Processo iniciado, ao final vc será notificado");
				});
				
			}
		});
		
		card.setContent(listaPedido);
		card.setFooter(btnEx);
		main.add(card);
		return main;
	}
}
