/*
 * Admin screen, reachable only by the MASTER role, where a user pastes the names of storage files,
 * one per line, and starts an import of the do-not-disturb base. On attach it rechecks
 * authentication and the master flag before building the form. The button turns the text into a
 * set of unique names and builds a confirmation dialog. Confirming hands the set to
 * NaoPerturbeService.processar, which runs in the background and sends the outcome to the user as
 * a notification.
 */
package br.com.quabedex.app.features.naoperturbe;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.naoperturbe.service.NaoPerturbeService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "nao-perturbe-atualizacao", layout = MainLayout.class)
@PageTitle("Atualização base não perturbe")
@RolesAllowed({"MASTER"})
public class NaoPerturbeAtualizacaoView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final NaoPerturbeService naoPerturbeService;

    @Autowired
    public NaoPerturbeAtualizacaoView(NaoPerturbeService naoPerturbeService) {
        super();
        this.naoPerturbeService = naoPerturbeService;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        // The route already requires MASTER, but the content is built only when this check also
        // passes; otherwise the frame stays empty and only a notification is shown.
        if (autenticado() && isMaster()) {
            setViewContent(createContent());
        } else {
            showNotification("Sem permissão");
        }
    }

    private VerticalContainer createContent() {
        VerticalContainer container = new VerticalContainer();

        TextArea arquivos = new TextArea("NOME DOS ARQUIVOS NO GOOGLE STORAGE");
        arquivos.setWidth("500px");
        arquivos.setHeight("500px");

        Button importButton = UIUtils.createSmallButton("Importar Arquivos");

        importButton.addClickListener(click -> {
            try {
                Set<String> nomes = new HashSet<>();
                // Each line is trimmed and blank lines are dropped, and the Set removes repeats,
                // so "a.csv\n a.csv \n\nb.csv" gives two names.
                for (String arquivo : arquivos.getValue().split("\n")) {
                    arquivo = arquivo.trim();
                    if (arquivo.isEmpty() == false) {
                        nomes.add(arquivo);
                    }
                }
                // The count in the message is the number of unique, non-blank names that processar
                // will receive.
                ConfirmationDialog dialog = new ConfirmationDialog(
                        "Importação Nao Perturbe",
                        "Confirma a importação de " + nomes.size() + " arquivos?");
                dialog.getCancel().addClickListener(cancel -> {
                    dialog.close();
                });
                dialog.getConfirm().addClickListener(confirm -> {
                    // processar is asynchronous, so this call returns at once and the dialog
                    // closes while the import still runs; the result reaches the user later
                    // through NotificacoesService.
                    naoPerturbeService.processar(getEu(), nomes);
                    dialog.close();
                    showNotification("Importação iniciada. Ao final você será notificado");
                });
            } catch (Exception e) {
                UIUtils.showNotification(e.getMessage());
            }
        });

        container.add(arquivos, importButton);
        return container;
    }

}
