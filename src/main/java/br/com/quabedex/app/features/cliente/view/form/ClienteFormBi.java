/*
 * Builds a read-only coverage section for a client form: a separator, a header and, when isVivo()
 * holds and the client has a CPF/CNPJ, the prospect's availability flag plus a button that opens
 * the prospect's enrichment text in a dialog. The service lookup runs once per create call, so the
 * values shown are a snapshot taken when the section is built.
 */
package br.com.quabedex.app.features.cliente.view.form;

import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.vivo.model.VivoProspectBiEstrutura;
import br.com.quabedex.app.features.vivo.service.VivoProspectBiService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextField;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.jsoup.nodes.Entities;

/**
 * Prototype: each form that injects it owns one instance, for the lifetime of that form.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ClienteFormBi extends VerticalLayout implements SecurityContext {

    private static final long serialVersionUID = 1L;

    @Autowired private VivoProspectBiService prospectBiService;

    @Override
	protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public VerticalLayout create(Cliente cliente) {
        VerticalLayout lay = new VerticalLayout();
        lay.removeAll();

        // The whole section is disabled until the client has an id; a null client also yields a
        // disabled section.
        lay.setEnabled(cliente != null && cliente.getId() != null);

        lay.add(new Hr());
        lay.add(UIUtils.createHeader("Prospect BI(Cobertura)"));
        // These conditions guard the lookup: without isVivo() or a CPF/CNPJ no query runs and only
        // the separator and header appear. A null result from the service also adds nothing.
        if (isVivo() && cliente != null && cliente.getCpfCnpj() != null) {
        	VivoProspectBiEstrutura pbi = prospectBiService.getByCpfCnpj(cliente.getEstrutura(), cliente.getCpfCnpj());
        	if (pbi != null) {
                TextField flag = new TextField("Flag Disp");
                flag.setWidth("80px");
                flag.setValue(pbi.getFlagDisp().toString());
                flag.setReadOnly(true);
                Button b = UIUtils.createSmallButton("Ver Dados");
                // Details open only for flag value 3 with non-null enrichment text. Any other flag
                // leaves the button visible but disabled.
                b.setEnabled(pbi.getFlagDisp() == 3 && pbi.getEnriquecimento() != null);
                // The text is HTML-escaped first and then each pipe becomes a line break, so a|b<c
                // becomes a, a newline, then b&lt;c.
                b.addClickListener(e -> InformationDialog.show("Prospect BI", Entities.escape(pbi.getEnriquecimento()).replace("|", "\n")));
                lay.add(flag, b);
        	}
        }

        return lay;
    }

}
