/*
 * Shows a client's change history in a dialog that opens itself when constructed, as long as the
 * user holds CLIENTE_LOG_VIEW. init builds a grid of ClienteLog entries for the given client,
 * fetched once from ClienteLogService. The grid has columns for date and time, user, a button that
 * opens the full log text, and the log text itself, and the dialog ends with a close button.
 */
package br.com.quabedex.app.features.cliente.view;

import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteLog;
import br.com.quabedex.app.features.cliente.service.ClienteLogService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.data.renderer.TextRenderer;
import org.jsoup.nodes.Entities;

public class ClienteLogView extends Dialog implements SecurityContext {

    private static final long serialVersionUID = 1L;

    /*dependencies*/
    private final ClienteLogService clienteLogService;

    /*attributes*/
    private final Cliente cliente;

    /*components*/
    private Grid<ClienteLog> grid;

    public ClienteLogView(Cliente cliente, ClienteLogService clienteLogService) {
        this.clienteLogService = clienteLogService;
        this.cliente = cliente;
        // Without the permission only a notification is shown. init never runs, so the grid stays
        // null and the dialog is never opened.
        if (hasPermission("CLIENTE_LOG_VIEW")) init();
        else UIUtils.showNotification("Você não tem Permissão para visualisar esta tela");
    }

    private void init() {
        this.grid = new Grid<>(ClienteLog.class);
        // Calling setColumns with no keys removes the columns Grid generated from the ClienteLog
        // properties, leaving only the ones added below.
        this.grid.setColumns();
        this.grid.setWidth("800px");
        this.grid.addColumn(new TextRenderer<>(log -> log.getDataHora().format(FormatDate.DATETIME_BR.toDTF()))).setHeader("Data/Hora").setFlexGrow(0).setWidth("180px");
        this.grid.addColumn(new ComponentRenderer<>(log -> UIUtils.createBreakWrapSpan(log.getEstruturaUsuario().getUsuario().getNome()))).setHeader("Usuário").setFlexGrow(0).setWidth("200px");
        this.grid.addColumn(new ComponentRenderer<>(log -> {
            Button btn = UIUtils.createSmallButton("Abrir");
            // The log text goes through jsoup's Entities.escape, which turns HTML special
            // characters into entities before InformationDialog.show receives it.
            btn.addClickListener(abr -> InformationDialog.show("Log Alterações", Entities.escape(log.getLog())));
            return btn;
        })).setHeader("").setFlexGrow(0).setWidth("90px");
        this.grid.addColumn(new ComponentRenderer<>(log -> UIUtils.createBreakWrapSpan(log.getLog()))).setHeader("Log").setFlexGrow(0).setWidth("300px");
        // Items are loaded once here; nothing in this class reloads them while the dialog is open.
        this.grid.setItems(this.clienteLogService.getLog(this.cliente));
        Button btnClose = UIUtils.createSmallButton("Fechar");
        btnClose.addClickListener(e -> close());

        VerticalContainer v = new VerticalContainer();
        v.add(UIUtils.createHeader("Log de alterações do cliente"));
        v.add(this.grid);
        v.add(btnClose);
        add(v);
        // open() is the last step, so the dialog appears only after its grid and close button are
        // in place.
        open();
    }

}
