/*
 * Routed page at "analise-fatura" for the ANALISE_FATURA_VIEW role. On every attach it checks
 * autenticado() and then either builds its content from the injected form view or shows a "Sem
 * permissão" notification.
 */
package br.com.quabedex.app.features.analisefatura;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

@Route(value = "analise-fatura", layout = MainLayout.class)
@PageTitle("Analise Fatura")
@RolesAllowed("ANALISE_FATURA_VIEW")
public class AnaliseFaturaView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;

    private final AnaliseFaturaFormView analiseFaturaFormView;

    public AnaliseFaturaView(AnaliseFaturaFormView analiseFaturaFormView) {
        this.analiseFaturaFormView = analiseFaturaFormView;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);

        if (this.autenticado()) {
            // create() runs again on each attach, so navigating back to the view rebuilds the
            // content.
            this.setViewContent(analiseFaturaFormView.create());
        } else {
            // The content is left unchanged, so the frame stays empty if the view was never
            // filled.
            this.showNotification("Sem permissão");
        }
    }
}
