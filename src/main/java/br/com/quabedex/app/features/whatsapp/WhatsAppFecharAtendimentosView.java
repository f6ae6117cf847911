/*
 * Shows a card where a user types a list of service identifiers and closes them in bulk through
 * the attendance service. A radio group sets whether the values are read as activity numbers or as
 * attendance ids, and activity number is preselected. The Fechar button first checks that the list
 * is not empty, then opens a confirmation dialog. Its confirm handler calls the matching close
 * method with the current user, clears the list and notifies the user.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.Card;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "fechar-atendimentos", layout = MainLayout.class)
@PageTitle("Fechar atendimentos")
@RolesAllowed("ATENDIMENTO_FECHAR_VIEW")
public class WhatsAppFecharAtendimentosView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final WhatsAppAtendimentoService service;

    @Autowired
    public WhatsAppFecharAtendimentosView(WhatsAppAtendimentoService service) {
        this.service = service;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // Content is set only for an authenticated user; otherwise only a notification is shown.
        if (autenticado()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private Component createContent() {
        FlexBoxLayout main = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN).setSpacingM();
        main.setAlignItems(FlexComponent.Alignment.CENTER);

        Card card = new Card();
        card.setMaxWidth("400px");
        card.setHeader("Fechar Atendimentos");
        card.getContentBox().setAlignItems(FlexComponent.Alignment.BASELINE);

        RadioButtonGroup<String> rbTipo = new RadioButtonGroup<>();
        rbTipo.setItems("ID ATENDIMENTO", "NUMERO ATIVIDADE");
        // With this default, the activity-number path applies when the user never touches the
        // group.
        rbTipo.setValue("NUMERO ATIVIDADE");
        // The type choice and the Fechar button are shown only to master users, so other users see
        // the list field but have no control that starts a close.
        rbTipo.setVisible(isMaster());

        ListField lista = new ListField(ListFieldTypeEnum.GENERIC_STRING, "Lista Atendimentos");
        Button b = UIUtils.createSmallButton("Fechar", "Fechar Atendimentos");
        b.setVisible(isMaster());
        b.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) click -> {
            // An empty list stops here, before any dialog is created.
            if (lista.getValue().size() <= 0) {
                showNotification("Informe pelo menos um atendimento");
                return;
            }
            ConfirmationDialog cd = new ConfirmationDialog("Fechamento", "Confirma o fechamento dos atendimentos informados?");
            // Cancel only closes the dialog; the list keeps its values for another try.
            cd.getCancel().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) cancel -> cd.close());
            cd.getConfirm().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) confirm -> {
                // Any value other than NUMERO ATIVIDADE, which among the two items means ID
                // ATENDIMENTO, goes to the id-based close.
                if (rbTipo.getValue().equals("NUMERO ATIVIDADE")) {
                    service.closeByAtividadeNumber(lista.getValue(), getEu());
                } else {
                    service.closeByAtividadeId(lista.getValue(), getEu());
                }
                cd.close();
                // The list is cleared only after confirming, so the same entries can't be sent
                // twice by pressing Fechar again.
                lista.clear();
                showNotification("Fechamento iniciado com sucesso, ao final voce sera notificado");
            });
        });
        card.setContent(rbTipo, lista);
        card.setFooter(b);

        main.add(card);

        return main;
    }
}
