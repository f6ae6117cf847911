/*
 * Screen for the MASTER role that takes a list of order numbers, one per line, and sets the chosen
 * item stage on each order found in the current estrutura. A notification then reports the result
 * for every line. The content is built on attach, only for an authenticated master user.
 */
package br.com.quabedex.app.features.pedido.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoItemEtapa;
import br.com.quabedex.app.features.pedido.repository.PedidoItemRepository;
import br.com.quabedex.app.features.pedido.service.PedidoItemEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "alterar-etapa-item", layout = MainLayout.class)
@PageTitle("Alterar Etapa item do pedido")
@RolesAllowed("MASTER")
public class PedidoEtapaItemView extends VerticalContainer implements SecurityContext {
    private static final long serialVersionUID = 1L;

    private final PedidoItemRepository pir;
    private final PedidoItemEtapaService pes;
    private final PedidoService ps;

    @Autowired
    public PedidoEtapaItemView(PedidoItemRepository pir, PedidoItemEtapaService pes, PedidoService ps) {
        this.pir = pir;
        this.pes = pes;
        this.ps = ps;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // If either check fails nothing is added and the view stays blank, with no message.
        if (this.autenticado() && isMaster()) {
            createContent();
        }
    }

    private void createContent() {
        setWidthFull();

        TextArea ta = new TextArea("Lista de Pedidos");
        // The choice is limited to the item stages of the current estrutura.
        ComboBox<PedidoItemEtapa> cb = new ComboBox<>("Etapa Item", pes.getByEstrutura(getEstrutura()));
        cb.setItemLabelGenerator(PedidoItemEtapa::getNomeAndOrigem);

        Button btn = UIUtils.createSmallButton("Alterar");
        // The button disables itself on click so the list cannot be submitted twice; every exit
        // path, early returns included, enables it again.
        btn.setDisableOnClick(true);
        btn.addClickListener(e -> {
            if (cb.getValue() == null) {
                UIUtils.showNotification("Selecione uma etapa ITEM");
                btn.setEnabled(true);
                return;
            }
            if (ta.isEmpty()) {
                UIUtils.showNotification("Informe uma lista");
                btn.setEnabled(true);
                return;
            }
            String log = "";
            // Each line is trimmed for the lookup but logged as typed. Example: lines "123"
            // (found) and "999" (not found) give "123 Alterado com sucesso\n999 Não localizado\n".
            for (String s : ta.getValue().split("\n")) {
                Pedido pedido = ps.getByNumeroAndEstrutura(s.trim(), getEstrutura());
                if (pedido != null) {
                    // The order's id and the selected stage's id are passed to the repository
                    // update.
                    pir.updateEtapa(pedido.getId(), cb.getValue().getId());
                    log += s + " Alterado com sucesso\n";
                } else {
                    log += s + " Não localizado\n";
                }
            }
            // All per-line results go into a single notification after the loop finishes.
            UIUtils.showNotification(log);
            btn.setEnabled(true);
        });
        add(ta, cb, btn);
    }
}
