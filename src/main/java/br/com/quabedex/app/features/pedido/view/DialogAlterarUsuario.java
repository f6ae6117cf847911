/*
 * Builds and opens a dialog that reassigns the user of one or more production orders, chosen from
 * a hierarchy picker. open() creates a multi-select HierarquiaView without its header, plus a
 * radio group of every PedidoTipoEncarteiramentoEnum value, and wires the view's confirm and close
 * buttons to the dialog. On confirm, one order goes to alterarUsuarioPedido with the first
 * selected user, while any other count goes to alterarUsuarioListaPedido with the whole selection.
 * Both calls pass the selected type, the context EstruturaUsuario and whether the session has
 * ATIVIDADE_MOVER_NAO_EDITAVEIS.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEncarteiramentoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.views.HierarquiaView;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;

import java.io.Serializable;
import java.util.List;

public class DialogAlterarUsuario implements SecurityContext, Serializable {

    private static final long serialVersionUID = 1L;
    private final List<ProducaoPedidoDTO> pedidos;
    private final PedidoService pedidoService;
    private final EstruturaUsuarioService eus;
    private final EstruturaUsuario eu;
    private final UsuarioHierarquiaService hierarquiaService;
    /**
     * Assigned only inside open(), so getDialog returns null until open() has run at least once.
     */
    private Dialog dialog;
    private RadioButtonGroup<PedidoTipoEncarteiramentoEnum> rb;

    public DialogAlterarUsuario(
            EstruturaUsuario eu,
            List<ProducaoPedidoDTO> pedidos,
            PedidoService pedidoService,
            EstruturaUsuarioService eus,
            UsuarioHierarquiaService hierarquiaService) {
        this.pedidos = pedidos;
        this.hierarquiaService = hierarquiaService;
        this.pedidoService = pedidoService;
        this.eus = eus;
        this.eu = eu;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void open() {
        HierarquiaView hierarquiaView = new HierarquiaView(eu, eus, hierarquiaService);
        hierarquiaView.setMultiple(true);
        hierarquiaView.remove(hierarquiaView.getHeader());

        dialog = new Dialog();
        dialog.setWidth("650px");

        rb = new RadioButtonGroup<>();
        rb.setLabel("Tipo Usuário");
        rb.setItems(PedidoTipoEncarteiramentoEnum.values());
        // PROPRIETARIO_PEDIDO is preselected, so the confirm handler gets a type even if the user
        // never touches the group.
        rb.setValue(PedidoTipoEncarteiramentoEnum.PROPRIETARIO_PEDIDO);

        hierarquiaView.getBtnConfirmar().addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            // With nothing selected, no service call is made and the dialog stays open so the user
            // can pick someone.
            if (hierarquiaView.getValues().size() <= 0) {
                UIUtils.showNotification("Selecione um usuário");
                return;
            }

            // Only an exact count of one takes this branch; for example, one order with three
            // users selected sends only the first user the selection's iterator returns. Two or
            // more orders, or an empty list, go to the list branch with every selected user.
            if (pedidos.size() == 1) {
                pedidoService.alterarUsuarioPedido(pedidos.get(0), hierarquiaView.getValues().iterator().next(), eu,
                        rb.getValue(), hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
            } else {
                //Joga para processar lista
                pedidoService.alterarUsuarioListaPedido(pedidos, hierarquiaView.getValues(), eu,
                        rb.getValue(), hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
                // Only the list branch shows this notice, which points the user to notifications
                // for the result; the single-order branch closes with no message.
                UIUtils.showProcessNotification("Usuário de Pedido(s) alterado(s) com sucesso, voce pode conferir em notificações");
            }
            dialog.close();
        });

        hierarquiaView.getBtnFechar().addClickListener((ComponentEventListener<ClickEvent<Button>>) e -> {
            dialog.close();
        });

        // The total is read from pedidos once, when the dialog is built.
        dialog.add(new VerticalContainer(UIUtils.createSmallSpan("Total Atividades: " + pedidos.size()), rb, hierarquiaView));
        dialog.open();
    }
}
