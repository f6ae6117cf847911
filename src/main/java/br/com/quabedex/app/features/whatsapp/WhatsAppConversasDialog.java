/*
 * Shows the message history of one attendance in a modal. Each call to show clears earlier
 * content, loads the messages from WhatsAppMensagemService, and renders each one through a new
 * WhatsAppMessageView using the audio transcription service and the current theme. It then scrolls
 * to the end, adds a close button and opens the dialog.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.features.layout.Border;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.FlexBoxLayout;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.shared.service.TranscricaoAudioService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMensagemService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.FlexLayout;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype Spring bean: each holder owns one instance and reuses it on every show.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppConversasDialog extends Dialog implements SecurityContext{

    private static final long serialVersionUID = 1L;

    @Autowired
    private WhatsAppMensagemService whatsAppMensagemService;
    @Autowired
    private TranscricaoAudioService transcricaoAudioService;


    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public void show(WhatsAppAtendimento wa) {
        // The instance is reused across calls, so without this, messages from the previous
        // attendance would stay above the new ones.
        removeAll();

        setWidth("80%");
        setHeight("80%");
        FlexBoxLayout divMensagem = new FlexBoxLayout(FlexLayout.FlexDirection.COLUMN);
        divMensagem.setWidth("100%");
        divMensagem.setHeight("90%");
        divMensagem.getStyle().set("overflow-x","auto");
        divMensagem.setBorder(Border.Style.SOLID,"1px", Color.AQUAMARINE);

        final var mensagens = whatsAppMensagemService.getByAtendimento(wa);

        // addComponentAsFirst reverses the service's order: a list m1, m2, m3 is displayed top to
        // bottom as m3, m2, m1.
        for (WhatsAppMensagem m : mensagens){
            divMensagem.addComponentAsFirst(new WhatsAppMessageView()
                            .getMessage(m,transcricaoAudioService,isDarkTheme()));
        }
        // The scroll runs in the browser after the element is rendered. Scrolling to scrollHeight
        // leaves the bottom entry, the first message of the list, in view.
        divMensagem.getElement().executeJs("$0.scrollTo(0,$0.scrollHeight);", divMensagem.getElement());

        var bClose = UIUtils.createSmallButton("Fechar");
        bClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            close();
        });

        add(divMensagem, new FooterContainer(bClose));

        // Opening last means the dialog appears already filled, so callers need only show.
        open();
    }

}
