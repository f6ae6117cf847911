/*
 * Provides a route, limited to the MASTER role, where the user pastes CNPJs one per line and
 * forces a sync of each through MailingReceitaService, with a running log. The click handler
 * cleans and deduplicates the input, resets the shared state (log, ind, lista) and disables the
 * button. It then starts only the first sync, passing listener as the callback. Each callback logs
 * the result and starts the next CNPJ, so the list is processed one at a time, and the last
 * callback re-enables the button. The callback changes shared fields and components only inside
 * UI.access, which runs the code with the session locked.
 */
package br.com.quabedex.app.features.receitafederal.view;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.mailing.service.MailingReceitaService;
import br.com.quabedex.app.features.receitafederal.model.ReceitaSincroniaDTO;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.server.Command;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "receita-federal-sincronia", layout = MainLayout.class)
@PageTitle("Sincronia manual Base Receita Federal")
@RolesAllowed("MASTER")
public class ReceitaSincroniaView extends ViewFrame implements SecurityContext {

    @Serial
    private static final long                 serialVersionUID = 1L;

    private final MailingReceitaService        mailingReceitaService;
    private TextArea                           taLog;
    private Integer                            ind;
    private List<String>                       lista;
    private final StringBuilder                log              = new StringBuilder();
    private Button                             btn;

    @Autowired
    public ReceitaSincroniaView(MailingReceitaService mailingReceitaService) {
        this.mailingReceitaService = mailingReceitaService;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // The content is rebuilt on every attach, which replaces taLog and btn with new instances.
        if (autenticado() && isMaster()) {
            setViewContent(createContent());
        }
    }

    private Component createContent() {
        VerticalLayout main = new VerticalLayout();
        TextArea ta = new TextArea("Lista de CNPJS");
        ta.setWidth("150px");
        ta.setHeight("500px");

        taLog = new TextArea("LOG");
        taLog.setReadOnly(true);
        taLog.setWidth("700px");
        taLog.setHeight("500px");

        btn = UIUtils.createSmallButton("Sincronizar");
        btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            log.setLength(0);
            ind = 0;
            lista = new ArrayList<>();
            // Each line is cut down to its digits, so a CNPJ typed with dots, slash and dash still
            // validates. Invalid entries and repeats are dropped, and the first occurrence keeps
            // its place.
            for (String s : ta.getValue().split("\n")) {
                s = StringUtil.numbersOnly(s);
                if (ValidationUtil.isValidCNPJ(s) && !lista.contains(s)) {
                    lista.add(s);
                }
            }

            // With nothing valid, the user gets a notification and the button stays enabled.
            if (lista.isEmpty()) {
                showNotification("Nenhum cnpj valido");
                return;
            }

            // The button is disabled because a second click during a run would reset ind and lista
            // while callbacks are still arriving.
            btn.setEnabled(false);
            log.append("Total CNPJS: ").append(lista.size()).append("\nIniciando processo...\n");
            // Only index 0 is started here; listener starts each following CNPJ.
            mailingReceitaService.forcarReceita(lista.get(0), getEu(), this::listener);

        });

        main.add(new HorizontalContainer(ta, taLog), btn);
        return main;
    }

    // Called per synchronized CNPJ; logs the result and starts the next one in the list
    private void listener(ReceitaSincroniaDTO d) {
        // If the view is no longer attached to a UI, the result is dropped and the chain stops, so
        // the remaining CNPJs are not synced.
        if (getUI().isEmpty()) {
            return;
        }
        getUI().get().access((Command & Serializable) () -> {
            // After the increment, ind holds the number of completed syncs, which is also the
            // index of the next CNPJ. With three CNPJs, the first callback logs "1 de 3" and
            // starts lista.get(1), and the third callback logs "3 de 3" and finishes.
            ind++;
            if (d.getErro() != null) {
                log.append(ind).append(" de ").append(lista.size()).append(" ").append(d.getCpfCnpj()).append(" ERRO: ").append(d.getErro()).append("\n");
            } else {
                log.append(ind).append(" de ").append(lista.size()).append(" ").append(d.getCpfCnpj()).append(" Sincronizado\n");
            }

            taLog.setValue(log.toString());
            // Runs browser-side JavaScript that scrolls the log area to its bottom so the newest
            // line stays visible.
            taLog.getElement().executeJs("$0.scrollTo(0,$0.scrollHeight);", taLog.getElement());

            // This is the same test as ind >= lista.size(), so it is true once every CNPJ has
            // reported, for example when ind is 3 and the size is 3.
            if (ind > lista.size() - 1) {
                log.append("Finalizado");
                taLog.setValue(log.toString());
                btn.setEnabled(true);
                return;
            }

            mailingReceitaService.forcarReceita(lista.get(ind), getEu(), this::listener);
            taLog.getElement().executeJs("$0.scrollTo(0,$0.scrollHeight);", taLog.getElement());
        });
    }

}
