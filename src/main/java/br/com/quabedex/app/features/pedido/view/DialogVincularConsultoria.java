/*
 * Shows a dialog that links a Pedido to an operator order number under a chosen login and
 * negotiation type, or removes that link. It is a reduced form of the dialog above, with no
 * invoice, cluster, credit-card or discount fields. Callers construct it and then call create(),
 * which fills the fields from the current pedido, wires the footer buttons and opens the dialog. A
 * null stored number becomes empty text, and a null negotiation type becomes NOVO. Linking stores
 * vincularSingle's return value back into pedido, and unlinking calls desvincularSingle after a
 * confirmation dialog.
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

import java.io.Serializable;

public class DialogVincularConsultoria extends Dialog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not final because the link action replaces it with the service's return value, which may be
     * null.
     */
    private Pedido pedido;

    private final EstruturaUsuario euContext;

    private final PedidoVinculoService pedidoVinculoService;

    private final EstruturaSenhasService estruturaSenhasService;

    public DialogVincularConsultoria(Pedido pedido, EstruturaUsuario euContext, PedidoVinculoService pedidoVinculoService, EstruturaSenhasService estruturaSenhasService) {
        this.pedido = pedido;
        this.estruturaSenhasService = estruturaSenhasService;
        this.euContext = euContext;
        this.pedidoVinculoService = pedidoVinculoService;
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void create() {
        Card card = new Card();
        card.setHeader("Vincular");

        // Lists only the active logins of the context user's estrutura and preselects the login
        // already on the order.
        ComboBox<EstruturaSenhas> cbSenhas = new ComboBox<>("Login", estruturaSenhasService.getAtivosByEstrutura(euContext.getEstrutura()));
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
        rbNegociacao.setValue(pedido.getTipoNegociacao() == null ? PedidoTipoNegociacaoEnum.NOVO : pedido.getTipoNegociacao());

        Button btnDesvincular = UIUtils.createSmallButton("Desvincular", VaadinIcon.UNLINK, "Desvincular pedido");
        btnDesvincular.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            ConfirmationDialog cd = new ConfirmationDialog("Desvincular", "Confirma desvincular Pedido?");
            cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>>) confirm -> {
                // Uses pedido as it is at confirm time, so after a link in this dialog it unlinks
                // the returned order.
                pedidoVinculoService.desvincularSingle(pedido, euContext);
                close();
                cd.close();
                UIUtils.showNotification("Desvinculado com sucesso.");
            });
        });

        Button btn = UIUtils.createSmallButton("Vincular", VaadinIcon.CHECK, "Vincular pedido");
        btn.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            // Both the number and a login must be set; otherwise the else branch asks for them and
            // the dialog stays open.
            if (!numeroPedido.isEmpty() && cbSenhas.getValue() != null) {
                // The check uses the same trim plus removeLineBreaks as the number actually sent,
                // so " 123 " is refused when the order's own number is "123".
                if (StringUtil.removeLineBreaks(numeroPedido.getValue().trim()).equals(pedido.getNumero())) {
                    UIUtils.showNotification("Você não pode vincular o pedido com ele mesmo.");
                    return;
                }
                if (rbNegociacao.getValue() == null) {
                    UIUtils.showNotification("Selecione se é cliente novo ou base");
                    return;
                }
                try {
                    String numero = StringUtil.removeLineBreaks(numeroPedido.getValue().trim());

                    // Besides login, user, number and negotiation type, every argument is null,
                    // including the discount, which the fuller dialog sends as 0 when empty.
                    pedido = pedidoVinculoService.vincularSingle(pedido, cbSenhas.getValue(), euContext, numero, null, rbNegociacao.getValue(), null,
                            null, null, null, null);
                    // A null return means the quotation is not available yet. It also leaves
                    // pedido null for any later getPedido or unlink call.
                    if (pedido != null) {
                        UIUtils.showNotification("Vinculado com sucesso");
                    } else {
                        UIUtils.showNotification("Esta cotação ainda não baixou, por favor aguarde alguns minutos e tente novamente.");
                    }
                    // Closes on both outcomes; only an exception keeps the dialog open, showing
                    // its message.
                    close();
                } catch (Exception ex) {
                    UIUtils.showNotification("Erro: " + ex.getMessage());
                }
            } else {
                UIUtils.showNotification("Informe o número e selecione um login");
            }
        });

        Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE, "");
        btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            close();
        });

        // pedido.getCliente() is used without a null check, so create() needs an order with a
        // cliente.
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
