/*
 * Builds and opens a dialog that links an order to a carrier-side record, editing the login,
 * negotiation type, simulation number, quotation, carrier order number and portability code
 * already stored on the order. The constructor only keeps the order, the user context and the
 * services, and create() must then be called once to build the card and open the dialog. Linking
 * and unlinking each hand the order to PedidoVinculoService, and the order it returns replaces the
 * held one, which getPedido exposes.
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

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;

public class DialogVincularVivo extends Dialog implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Not final because the link and unlink actions replace it with the order returned by the
	 * service, so a caller reading getPedido after the dialog closes sees that result.
	 */
	private Pedido pedido;
	
	private final EstruturaUsuario euContext;
	private final PedidoVinculoService pedidoVinculoService;
	private final EstruturaSenhasService estruturaSenhasService;

	public DialogVincularVivo(Pedido pedido, EstruturaUsuario euContext, PedidoVinculoService pedidoVinculoService, EstruturaSenhasService estruturaSenhasService) {
		this.pedido = pedido;
		this.euContext = euContext;
		this.pedidoVinculoService = pedidoVinculoService;
		this.estruturaSenhasService = estruturaSenhasService;
	}

	public Pedido getPedido() {
		return pedido;
	}

	public void create(){
		Card card = new Card();
		card.setHeader("Vincular");
		
		// Lists only the active logins of the current user's estrutura, labelled by name and
		// system, with the order's stored login preselected.
		ComboBox<EstruturaSenhas> cbSenhas = new ComboBox<>("Login", this.estruturaSenhasService.getAtivosByEstrutura(this.euContext.getEstrutura()));
		cbSenhas.setItemLabelGenerator(EstruturaSenhas::getNomeAndSistema);
		cbSenhas.setValue(this.pedido.getEstruturaSenhas());

		this.setWidth("400px");
		
		cbSenhas.setWidth("300px");
		
		TextField numeroPedido = new TextField("Pedido Operadora");
		numeroPedido.setWidth("200px");
		// TextField does not accept null, so a missing stored value is shown as an empty string;
		// the next three fields do the same.
		numeroPedido.setValue(this.pedido.getNumeroPedidoVinculado() == null ? "" : this.pedido.getNumeroPedidoVinculado());
		
		TextField nroSimulacao = new TextField("Número Simulação");
		nroSimulacao.setWidth("200px");
		nroSimulacao.setValue(this.pedido.getNumeroSimulacao() == null ? "" : this.pedido.getNumeroSimulacao());
		
		TextField cotacao = new TextField("Cotação");
		cotacao.setWidth("200px");
		cotacao.setValue(this.pedido.getCotacao() == null ? "" : this.pedido.getCotacao());
		
		TextField codigoPortabilidade = new TextField("Codigo Portabilidade");
		codigoPortabilidade.setWidth("200px");
		codigoPortabilidade.setValue(this.pedido.getCodigoPortabilidade() == null ? "" : this.pedido.getCodigoPortabilidade());
		
		RadioButtonGroup<PedidoTipoNegociacaoEnum> rbNegociacao = new RadioButtonGroup<>();
		rbNegociacao.setItems(PedidoTipoNegociacaoEnum.values());
		rbNegociacao.setLabel("Cliente base ou Novo");
		// An order with no negotiation type yet starts as NOVO, so the group has a value when the
		// dialog opens.
		rbNegociacao.setValue(this.pedido.getTipoNegociacao() == null ? PedidoTipoNegociacaoEnum.NOVO : this.pedido.getTipoNegociacao());
		
		Button btnDescincular = UIUtils.createSmallButton("Desvincular", VaadinIcon.UNLINK);
		btnDescincular.addClickListener(e->{
			ConfirmationDialog cd = new ConfirmationDialog("Desvincular", "Confirma desvincular Pedido?");
			cd.getConfirm().addClickListener(confirm->{
				// Runs only after the user confirms; both this dialog and the confirmation dialog
				// are closed once the service returns.
				this.pedido = this.pedidoVinculoService.desvincular(this.pedido, this.euContext);
				this.close();
				cd.close();
				UIUtils.showNotification("Desvinculado com sucesso.");
			});
		});
		
		Button btn = UIUtils.createSmallButton("Vincular", VaadinIcon.CHECK);
		btn.addClickListener(e->{
			// At least one of carrier order number, simulation number or quotation must be filled,
			// and the portability code does not count; a login is also required. For example, a
			// quotation plus a login passes this check.
			if((numeroPedido.isEmpty() && nroSimulacao.isEmpty() && cotacao.getValue().isEmpty()) || cbSenhas.getValue() == null){
				UIUtils.showNotification("Informe o número e selecione um login");
				return;
			}
			// Rejects a carrier order number equal to this order's own number.
			if(numeroPedido.getValue().equals(this.pedido.getNumero())){
				UIUtils.showNotification("Você não pode vincular o pedido com ele mesmo.");
				return;
			}
			if(rbNegociacao.getValue() == null){
				UIUtils.showNotification("Selecione o tipo de negociacao(base ou novo)");
				return;
			}
			try {
				// The empty strings, the 0 and the null fill service parameters this dialog does
				// not collect; on success the returned order replaces the held one before the
				// dialog closes.
				this.pedido = this.pedidoVinculoService.vincularSingle(this.pedido, cbSenhas.getValue(), this.euContext, numeroPedido.getValue(), "", rbNegociacao.getValue(), "", 0, cotacao.getValue(), codigoPortabilidade.getValue(), null, nroSimulacao.getValue());
				this.close();
				UIUtils.showNotification("Vinculado com sucesso");	
			} catch (Exception ex) {
				UIUtils.showNotification("Erro: " + ex.getMessage());
			}
		});
		
		Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnClose.addClickListener(e->{
			this.close();
		});
		
		card.setContent(
				UIUtils.createSpan(FontSize.S, "Pedido: " + this.pedido.getNumero()), 
				UIUtils.createSpan(FontSize.S, "Cliente: " + this.pedido.getCliente().getNome()),
				cbSenhas,
				rbNegociacao,
				nroSimulacao,
				cotacao,
				numeroPedido,
				codigoPortabilidade
				);
		card.setFooter(btnClose, btnDescincular, btn);
		// Pushes Fechar, Desvincular and Vincular apart across the footer width.
		card.getFooterBox().setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		add(card);
		// Opening comes last so the dialog appears with its card in place; calling create() a
		// second time would add a second card.
		this.open();
	}
}
