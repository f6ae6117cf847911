/*
 * Builds the credit-check section of a client form: a status button coloured by the last stored
 * credit query, an info button for restriction details, a protest checkbox, a button to run a new
 * query, and a button to export the current result as a PDF. create loads the stored query for the
 * user and client and hands it to setSerasa, which redraws the status and rebinds the info button.
 * A confirmed new query goes through the same setSerasa path and then updates the PDF button's
 * visibility. The serasa field holds the current result read by the PDF listener. The buttons are
 * rebuilt on every create call, so setSerasa can only run after create has built them.
 */
package br.com.quabedex.app.features.cliente.view.form;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.serasa.SerasaPendenciaView;
import br.com.quabedex.app.features.serasa.model.Serasa;
import br.com.quabedex.app.features.serasa.report.SerasaReport;
import br.com.quabedex.app.features.serasa.service.SerasaService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.shared.Registration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ClienteFormSerasa extends VerticalLayout implements SecurityContext {

    private static final long serialVersionUID = 1L;

    @Autowired private SerasaService serasaService;

    /**
     * Recreated by each create call; setSerasa writes their text, colour, tooltip and visibility.
     */
    private Button btnRestricao, infoSerasa;
    /**
     * Latest query result. The PDF listener reads it at click time, so after a new query the PDF
     * uses the new result.
     */
    private Serasa serasa;
    // listener currently bound to infoSerasa, replaced on every new query result
    private Registration infoSerasaRegistration;

    @Override
	protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public VerticalLayout create(Cliente cliente) {
        VerticalLayout layout = new VerticalLayout();
        layout.removeAll();

        layout.setEnabled(cliente != null && cliente.getId() != null);

        layout.add(new Hr());
        layout.add(UIUtils.createHeader("Consulta de Crédito"));

        btnRestricao = UIUtils.createSmallButton("");
        infoSerasa = UIUtils.createSmallButton(VaadinIcon.INFO_CIRCLE, "Abrir informações de restrição de crédito");
        // Drops the registration from an earlier create, which belonged to the previous info
        // button, so setSerasa does not remove it from the new one.
        infoSerasaRegistration = null;

        UIUtils.setTextColor("#FFFFFF", btnRestricao);

        // Runs after both buttons exist, since setSerasa styles them.
        serasa = serasaService.getByEstruturaUsuarioAndCliente(getEu(), cliente);
        setSerasa(serasa);

        Checkbox cbProtesto = new Checkbox("Protesto");
        // Protest is included by default. The checkbox value is read at click time, both for the
        // confirmation text and for the query.
        cbProtesto.setValue(Boolean.TRUE);

        Button btnPdf = UIUtils.createSmallButton("PDF");
        btnPdf.setVisible(serasa != null);
        btnPdf.addClickListener(e -> {
            SerasaReport r = new SerasaReport(serasa);
            String url = r.getPDF();
            // A blank URL from the report means generation failed, so no dialog is opened.
            if (url.isBlank()) {
                UIUtils.showNotification("Erro ao criar PDF");
                return;
            }
            try {
                Dialog dialog = new Dialog();

                Button btnClose = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
                btnClose.addClickListener(close -> dialog.close());

                Anchor anchor = new Anchor(url);
                // The download attribute asks the browser to save the file; the target opens it in
                // a new tab.
                anchor.getElement().setAttribute("download", true);
                anchor.setTarget("_blank");
                anchor.setText("Abrir PDF");
                anchor.setTitle("Abrir PDF da consulta de crédito");
                anchor.setVisible(!url.isEmpty());

                VerticalContainer v = new VerticalContainer();
                v.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
                v.add(UIUtils.createHeader("Arquivo gerado com sucesso"));
                v.add(anchor, btnClose);

                dialog.add(v);
                dialog.open();
            } catch (Exception ex) {
                UIUtils.showNotification(ex.getMessage());
            }
        });

        Button btnConsultarSerasa = UIUtils.createSmallButton("Consultar Pendencias Financeiras");
        btnConsultarSerasa.addClickListener(e -> {
            ConfirmationDialog cd = new ConfirmationDialog("Pendencias Financeiras",
                    "Confirma consulta pendencias financeiras " + (cbProtesto.getValue() ? " com protesto?" : " sem protesto?"));
            cd.getCancel().addClickListener(cancel -> {
                cd.close();
            });
            // Query, status refresh and PDF visibility run in that order, so the PDF button
            // reflects the new result. The dialog closes after both success and failure.
            cd.getConfirm().addClickListener(conf -> {
                try {
                    serasa = serasaService.executaConsulta(cliente.getCpfCnpj(), cbProtesto.getValue(), getEu());
                    setSerasa(serasa);
                    btnPdf.setVisible(serasa != null);
                } catch (Exception ex) {
                    String msg = ex.getMessage();
                    // A message containing SEM_CREDITO becomes a no-credit notice; a null message
                    // falls back to the exception's toString.
                    if (msg != null && msg.contains("SEM_CREDITO")) {
                        UIUtils.showNotification("Você está sem créditos para essa consulta");
                    } else {
                        UIUtils.showNotification(msg != null ? msg : ex.toString());
                    }
                }
                cd.close();
            });
        });

        layout.add(new HorizontalLayout(btnRestricao, infoSerasa, cbProtesto, btnConsultarSerasa, btnPdf));

        return layout;
    }

    private void setSerasa(Serasa serasa) {
        // Empty when there is no result; only the branches that have a result use it.
        String data = serasa == null ? "" : serasa.getDataHora().format(FormatDate.DATETIME_BR.toDTF());
        // Removing the old listener before binding a new one keeps a single listener on the info
        // button, so one click opens one view of the current result.
        if (infoSerasaRegistration != null) {
            infoSerasaRegistration.remove();
            infoSerasaRegistration = null;
        }
        // Three states: gray when there is no query, red with restrictions (info button shown and
        // bound), and green without restrictions (info button hidden).
        if (serasa == null) {
            UIUtils.setBackgroundColor(Color.GRAY, btnRestricao);
            btnRestricao.setText("SEM CONSULTA");
            btnRestricao.getElement().setProperty("title", "Este cliente ainda não teve consulta de crédito");
            infoSerasa.setVisible(false);
        } else if (serasa.isTemRestricao()) {
            infoSerasa.setVisible(true);
            UIUtils.setBackgroundColor(Color.RED, btnRestricao);
            btnRestricao.setText("COM RESTRIÇÕES");
            btnRestricao.getElement().setProperty("title", "Cliente com restrições de crédito, clique no botão ao lado para visualizar, consulta efetuada em " + data);
            infoSerasaRegistration = infoSerasa.addClickListener(e -> {
                // The listener captures the result passed to this call, not the field, so it shows
                // the query that set the red status.
                SerasaPendenciaView spv = new SerasaPendenciaView(serasa);
                spv.create();
                spv.getCloseButton().addClickListener(close -> spv.close());
            });
        } else {
            infoSerasa.setVisible(false);
            UIUtils.setBackgroundColor(Color.GREEN, btnRestricao);
            btnRestricao.setText("SEM RESTRIÇÕES");
            btnRestricao.getElement().setProperty("title", "Cliente sem restrição, consulta efetuada em " + data);
        }
    }

}
