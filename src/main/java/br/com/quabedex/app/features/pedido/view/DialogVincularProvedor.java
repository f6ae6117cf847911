/*
 * Shows a modal dialog that links an order to an operator order number under a chosen active
 * login, records whether the client is new or existing, or removes the link. The constructor only
 * stores its dependencies; create() builds the form from the order's current values and opens the
 * dialog. Linking checks its inputs in order: number and login, then self-link, then negotiation
 * type. Only after all three pass does it call PedidoVinculoService.vincularSingle, whose result
 * replaces the stored order that getPedido exposes.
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
import br.com.quabedex.app.features.pedido.model.PedidoTipoNegociacaoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoVinculoService;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

public class DialogVincularProvedor extends Dialog implements java.io.Serializable{
 
	private static final long serialVersionUID = 1L;
	/**
	 * Reassigned to the service's result after a link. Because the unlink handler reads this field
	 * when clicked, it uses whatever order the last link returned.
	 */
	private Pedido pedido;
	private final EstruturaUsuario euContext;
	private final PedidoVinculoService pedidoVinculoService;
	private final EstruturaSenhasService estruturaSenhasService;
	
	public DialogVincularProvedor(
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
	 * Each call adds a new Card and opens the dialog, so it is meant to be called once per
	 * instance.
	 */
	public void create() {
		Card card = new Card();
		card.setHeader("Vincular");
		ComboBox<EstruturaSenhas> cbSenhas = new ComboBox<>("Login",
				estruturaSenhasService.getAtivosByEstrutura(euContext.getEstrutura()));
		cbSenhas.setItemLabelGenerator(EstruturaSenhas::getNomeAndSistema);
		cbSenhas.setValue(pedido.getEstruturaSenhas());
		
		setWidth("400px");
		cbSenhas.setWidth("300px");
		
		TextField numeroPedido = new TextField("Pedido Operadora");
		numeroPedido.setWidth("200px");
		numeroPedido.setValue(pedido.getNumeroPedidoVinculado() == null ? "" : pedido.getNumeroPedidoVinculado());

		RadioButtonGroup<PedidoTipoNegociacaoEnum> rbNegociacao = new RadioButtonGroup<>();
		rbNegociacao.setItems(PedidoTipoNegociacaoEnum.values());
		rbNegociacao.setLabel("Cliente base ou Novo");
		// An order with no negotiation type defaults to NOVO, so the selection check below
		// normally fails only if the user clears the group.
		rbNegociacao.setValue(pedido.getTipoNegociacao() == null ? PedidoTipoNegociacaoEnum.NOVO : pedido.getTipoNegociacao());
		
		Button btnDesvincular = UIUtils.createSmallButton("Desvincular", VaadinIcon.UNLINK, "Desvincular pedido");
		
		btnDesvincular.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
			ConfirmationDialog cd = new ConfirmationDialog("Desvincular","Confirma desvincular Pedido?");
			// Unlinks only after confirmation. If the service throws, both dialogs stay open and
			// the success notice is skipped.
			cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>>) confirmEvent -> {
				pedidoVinculoService.desvincularSingle(pedido, euContext);
				close();
				cd.close();
				UIUtils.showNotification("Desvinculado com sucesso.");
			});
		});
		
		Button btn = UIUtils.createSmallButton("Vincular", VaadinIcon.CHECK, "Vincular pedido");
		btn.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
			// Rejects an empty number or a missing login before anything else, keeping the dialog
			// open.
			if (numeroPedido.isEmpty() || cbSenhas.getValue() == null) {
				UIUtils.showNotification("Informe o número e selecione um login");
			}else {
				// Blocks linking an order to itself. For example, " 456 " is trimmed to "456",
				// which matches an order numbered "456".
				if(StringUtil.removeLineBreaks(numeroPedido.getValue().trim()).equals(pedido.getNumero())) {
					UIUtils.showNotification("Você não pode vincular o pedido com ele mesmo.");
				}else {
					if(rbNegociacao.getValue() == null) {
						UIUtils.showNotification("Selecione se é cliente novo ou base");
					}else {
						try {
							// The same trimming and line-break removal as in the self-link
							// check.
							String numero = StringUtil.removeLineBreaks(numeroPedido.getValue().trim());
							// The negotiation type goes in the sixth argument; the remaining
							// optional arguments are passed as null.
							pedido = pedidoVinculoService.vincularSingle(pedido, cbSenhas.getValue(), euContext, 
									numero, null, rbNegociacao.getValue(), null, null, null, null, null);
							// A null result closes the dialog with a retry-later notice rather
							// than success, and leaves getPedido returning null.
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
			}
		});
		
		Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
		btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> close());
		
		card.setContent(
				UIUtils.createSpan(FontSize.S, "Pedido: " + pedido.getNumero()),
				UIUtils.createSpan(FontSize.S, "Cliente: " + pedido.getCliente().getNome()),
				cbSenhas,
				numeroPedido,
				rbNegociacao
		);
		card.setFooter(btnClose, btnDesvincular, btn);
		card.getFooterBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		add(card);
		open();
	}
}
