/*
 * Shows a modal dialog that links an order (Pedido) to another order number under one of the
 * active credentials of the user's structure, or removes that link. The constructor only stores
 * the order, the user context and the two services. create() loads the credentials, builds the
 * form from the order's current values and opens the dialog. The button handlers call
 * PedidoVinculoService and may replace the stored order, which getPedido returns to the caller
 * afterwards.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.features.estrutura.model.EstruturaSenhas;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.service.PedidoVinculoService;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.textfield.TextField;

public class DialogVincularOi extends Dialog implements java.io.Serializable{
 
	private static final long serialVersionUID = 1L;
	/**
	 * Not final because a link call replaces it with the service's result. The handlers read it at
	 * click time, so an unlink after a link acts on the returned order.
	 */
	private Pedido pedido;
	private final EstruturaUsuario euContext;
	private final PedidoVinculoService pedidoVinculoService;
	private final EstruturaSenhasService estruturaSenhasService;
	
	public DialogVincularOi(
			Pedido pedido,
			EstruturaUsuario euContext,
			PedidoVinculoService pedidoVinculoService,
			EstruturaSenhasService estruturaSenhasService) {
		this.pedido = pedido;
		this.estruturaSenhasService = estruturaSenhasService;
		this.euContext = euContext;
		this.pedidoVinculoService = pedidoVinculoService;
	}
	
	public Pedido getPedido() {
		return pedido;
	}
	
	/**
	 * Call once after construction: each call builds another Card, adds it to the dialog and opens
	 * it.
	 */
	public void create() {
		Card card = new Card();
		card.setHeader("Vincular");
		ComboBox<EstruturaSenhas> cbSenhas = new ComboBox<>("PDV",
				estruturaSenhasService.getAtivosByEstrutura(euContext.getEstrutura()));
		cbSenhas.setItemLabelGenerator(EstruturaSenhas::getNomeAndSistema);
		cbSenhas.setValue(pedido.getEstruturaSenhas());
		
		setWidth("400px");
		cbSenhas.setWidth("300px");
		
		TextField numeroPedido = new TextField("Ordem Serviço");
		numeroPedido.setWidth("200px");
		// A missing linked number is shown as an empty field, which the isEmpty check below
		// rejects.
		numeroPedido.setValue(pedido.getNumeroPedidoVinculado() == null ? "" : pedido.getNumeroPedidoVinculado());
		
		Button btnDesvincular = UIUtils.createSmallButton("Desvincular", VaadinIcon.UNLINK, "Desvincular Ordem");
		
		btnDesvincular.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
			ConfirmationDialog cd = new ConfirmationDialog("Desvincular","Confirma desvincular Ordem?");
			// The unlink runs only on confirmation. If desvincularSingle throws, neither dialog
			// closes and no success notice is shown.
			cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>>) confirmEvent -> {
				pedidoVinculoService.desvincularSingle(pedido, euContext);
				close();
				cd.close();
				UIUtils.showNotification("Desvinculado com sucesso.");
			});
		});
		
		Button btn = UIUtils.createSmallButton("Vincular", VaadinIcon.CHECK, "Vincular Ordem");
		btn.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
			if (numeroPedido.isEmpty() || cbSenhas.getValue() == null) {
				UIUtils.showNotification("Informe o número e selecione uma senha");
			}else {
				// Compares the cleaned input with the order's own number. For example, trim turns
				// " 123 " into "123", which blocks linking order 123 to itself.
				if(StringUtil.removeLineBreaks(numeroPedido.getValue().trim()).equals(pedido.getNumero())) {
					UIUtils.showNotification("Você não pode vincular o ordem com ele mesmo.");
				}else {
					try {
						String numero = StringUtil.removeLineBreaks(numeroPedido.getValue().trim());
						pedido = pedidoVinculoService.vincularSingle(pedido, cbSenhas.getValue(), euContext, 
								numero, null, null, null, null, null, null, null);
						// A null result still closes the dialog, but with a retry-later notice
						// instead of success. getPedido then returns null because the field was
						// overwritten.
						if(pedido != null) {
							UIUtils.showNotification("Vinculado com sucesso");
						}else {
							UIUtils.showNotification("Esta cotação ainda não baixou, por favor aguarde alguns minutos e tente novamente.");
						}
						close();
					} catch (Exception ex) {
						UIUtils.showNotification("Erro: " + ex.getMessage());
					}
				}
			}
		});
		
		Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
		btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> close());
		
		card.setContent(
				UIUtils.createSpan(FontSize.S, "Pedido: " + pedido.getNumero()),
				UIUtils.createSpan(FontSize.S, "Cliente: " + pedido.getCliente().getNome()),
				cbSenhas,
				numeroPedido
		);
		card.setFooter(btnClose, btnDesvincular, btn);
		card.getFooterBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		add(card);
		open();
	}
}
