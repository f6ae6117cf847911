/*
 * Builds a page that shows the AUTENTICACAO_SMS setting as a Ligado/Desligado radio choice and
 * writes the choice back through ConfigurationsService when Salvar is clicked. The content is
 * built on attach rather than in the constructor, so the autenticado and isMaster checks run
 * first, and a failed check leaves the page without content. The setting is stored as the text
 * "true" or "false".
 */
package br.com.quabedex.app.features.configurations;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.configurations.model.ConfigurationEnum;
import br.com.quabedex.app.features.configurations.model.Configurations;
import br.com.quabedex.app.features.configurations.service.ConfigurationsService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "autenticacao-sms", layout = MainLayout.class)
@PageTitle("Habilita/Desabilita autenticacao via SMS")
@RolesAllowed("MASTER")
public class AutenticacaoSmsView extends ViewFrame implements SecurityContext {
    private static final long serialVersionUID = 1L;

    private final ConfigurationsService configurationsService;

    @Autowired
    public AutenticacaoSmsView(ConfigurationsService configurationsService) {
        this.configurationsService = configurationsService;
    }


    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);

        // Returning early keeps createContent from running, so the service is not queried when
        // either check fails.
        if (!autenticado()) {
            showNotification("Sem permissão");
            return;
        }
        //Valida a permissão da página
        if (!isMaster()) {
            showNotification("Sem permissão");
            return;
        }
        setViewContent(createContent());
    }

    private Component createContent() {
        RadioButtonGroup<String> rb = new RadioButtonGroup<>("Autenticação via SMS", "Ligado", "Desligado");
        Configurations configurations = configurationsService.get(ConfigurationEnum.AUTENTICACAO_SMS);
        // Only the exact text "true" selects Ligado; any other stored value, such as "TRUE" or
        // "1", shows Desligado.
        if(configurations.getValor().equals("true")) {
            rb.setValue("Ligado");
        } else {
            rb.setValue("Desligado");
        }
        add(rb);
        Button btn = UIUtils.createSmallButton("Salvar");
        // The intersection cast makes the lambda Serializable. The handler writes to the
        // configurations object loaded when the content was built, so a value changed elsewhere
        // after that is overwritten on save.
        btn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
            if("Ligado".equals(rb.getValue())){
                configurations.setValor("true");
            } else {
                configurations.setValor("false");
            }
            configurationsService.save(configurations);
        });

        VerticalContainer main = new VerticalContainer(rb,  new FooterContainer(btn));

        add(main);
        return main;
    }
}
