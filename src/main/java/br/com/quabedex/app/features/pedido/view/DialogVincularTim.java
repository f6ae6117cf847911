/*
 * Shows a modal dialog that links an order to a RADAR/TIM-VENDAS number and a P2B number under a
 * chosen active login, with a new-or-existing client choice, or removes the link. The constructor
 * stores dependencies only. create() fills the component fields from the order, wires the buttons
 * and opens the dialog. The link button delegates to doLink, which reads those fields, validates
 * them in order and calls PedidoVinculoService.vincularSingle. Its result replaces the stored
 * order returned by getPedido.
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

public class DialogVincularTim extends Dialog implements java.io.Serializable{
 
	private static final long serialVersionUID = 1L;
	/**
	 * Replaced by the result of vincularSingle on a successful call. The unlink handler reads it
	 * at click time, so it acts on the latest returned order.
	 */
	private Pedido pedido;
	private final EstruturaUsuario euContext;
	private final PedidoVinculoService pedidoVinculoService;
	private final EstruturaSenhasService estruturaSenhasService;
	/**
	 * These form components are null until create() runs. They are fields so that doLink can read
	 * their values outside create().
	 */
	private TextField numeroPedido;
	private TextField notaFiscal;
	private RadioButtonGroup<PedidoTipoNegociacaoEnum> rbNegociacao;
	private ComboBox<EstruturaSenhas> cbSenhas;
	
	public DialogVincularTim(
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
	 * Call once per instance: each call builds a new Card, adds it and opens the dialog.
	 */
	public void create() {
		Card card = new Card();
		card.setHeader("Vincular pedido RADAR/TIM-VENDAS");
		
		cbSenhas = new ComboBox<>("Login",
				estruturaSenhasService.getAtivosByEstrutura(euContext.getEstrutura()));
		cbSenhas.setItemLabelGenerator(EstruturaSenhas::getNomeAndSistema);
		cbSenhas.setValue(pedido.getEstruturaSenhas());
		
		setWidth("500px");
		cbSenhas.setWidth("300px");
		
		numeroPedido = new TextField("Número Radar/Tim Vendas");
		numeroPedido.setWidth("200px");
		numeroPedido.setValue(pedido.getNumeroPedidoVinculado() == null ? "" : pedido.getNumeroPedidoVinculado());
		notaFiscal = new TextField("Número P2B");
		notaFiscal.setWidth("200px");
		// The order's stored invoice text prefills the P2B field; a null value shows as empty.
		notaFiscal.setValue(pedido.getNotasFiscais() == null ? "" : pedido.getNotasFiscais());
		
		rbNegociacao = new RadioButtonGroup<>();
		rbNegociacao.setItems(PedidoTipoNegociacaoEnum.values());
		rbNegociacao.setLabel("Cliente base ou Novo");
		// A null negotiation type on the order starts the group at NOVO.
		rbNegociacao.setValue(pedido.getTipoNegociacao() == null ? PedidoTipoNegociacaoEnum.NOVO : pedido.getTipoNegociacao());
		
		Button btnDescincular = UIUtils.createSmallButton("Desvincular", VaadinIcon.UNLINK, "Desvincular pedido");
		btnDescincular.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> {
			ConfirmationDialog cd = new ConfirmationDialog("Desvincular","Confirma desvincular Pedido?");
			// Cancel closes only the confirmation, leaving the link dialog open.
			cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>>) cancelEvent -> cd.close());
			cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>>) confirmEvent -> {
				// The confirmation closes before the service call. If desvincularSingle throws,
				// this dialog stays open and no success notice is shown.
				cd.close();
				pedidoVinculoService.desvincularSingle(pedido, euContext);
				close();
				UIUtils.showNotification("Desvinculado com sucesso.");
			});
		});
		
		Button btn = UIUtils.createSmallButton("Vincular", VaadinIcon.CHECK, "Vincular pedido");
		btn.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> doLink());
		
		Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
		btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>>) event -> close());
		
		card.setContent(
				UIUtils.createSpan(FontSize.S, "Pedido: " + pedido.getNumero()),
				UIUtils.createSpan(FontSize.S, "Cliente: " + pedido.getCliente().getNome()),
				cbSenhas,
				numeroPedido,
				notaFiscal,
				rbNegociacao
		);
		card.setFooter(btnClose, btnDescincular, btn);
		card.getFooterBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		add(card);
		open();
	}
	
	/**
	 * Checks run in a fixed order, and each failure only shows a notice and leaves the dialog
	 * open. The checks are: number and login present, number not the order's own, then negotiation
	 * type chosen. The P2B field is optional here.
	 */
	private void doLink() {
		if (numeroPedido.isEmpty() || cbSenhas.getValue() == null) {
			UIUtils.showNotification("Informe o número e selecione uma senha");
		}else {
			// Input is trimmed before comparing, so " 789 " is blocked when the order itself is
			// numbered "789".
			if(StringUtil.removeLineBreaks(numeroPedido.getValue().trim()).equals(pedido.getNumero())) {
				UIUtils.showNotification("Você não pode vincular o pedido com ele mesmo.");
			}else {
				if(rbNegociacao.getValue() == null) {
					UIUtils.showNotification("Selecione se é cliente novo ou base");
				}else {
					try {
						String numero = StringUtil.removeLineBreaks(numeroPedido.getValue().trim());
						// The P2B value is passed exactly as typed, without trimming, and may be
						// an empty string.
						pedido = pedidoVinculoService.vincularSingle(pedido, cbSenhas.getValue(), euContext, 
								numero, notaFiscal.getValue(), rbNegociacao.getValue(), null, null, null, null, null);
						// Success is reported for any return value, and the field takes that value
						// even if it is null.
						UIUtils.showNotification("Vinculado com sucesso");
						close();
					} catch (Exception ex) {
						UIUtils.showNotification("Erro: " + ex.getMessage());
					}
				}
			}
		}
	}
}
