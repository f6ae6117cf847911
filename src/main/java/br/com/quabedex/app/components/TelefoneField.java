/*
 * Phone input that stores digits only and, when a TelefoneService is given, shows two icons beside
 * the text: a WhatsApp anchor and a call image. setValue normalizes the number and then calls
 * mostraWhats. mostraWhats sets icon visibility from the do-not-disturb checks, the 10–11 digit
 * length, whether the number has WhatsApp, and whether the user has a ramal. Clicking the call
 * image opens a web phone client for the current number. When an activity id or document is known,
 * the click also records the call through the service.
 */
package br.com.quabedex.app.components;

import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.features.whatsapp.util.WhatsAppUtil;
import br.com.quabedex.commons.StringUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.customfield.CustomField;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;

/**
 * TelefoneField
 */
public class TelefoneField extends CustomField<String> {

    private static final long serialVersionUID = 1L;
    private final TextField field = new TextField();
    private final Div anchor = new Div();
    private final Image anchorTel = new Image("images/phone20.png", "3CX");
    private TelefoneService telefoneService;
    private EstruturaUsuario eu;
    private Long atividadeId;
    private String cpfCnpj;
    private Boolean ignorarNaoPerturbe;
    private Boolean bloqueioNaoperturbe;
    private String msg;
    private Registration telClick;

    public TelefoneField(Boolean bloqueioNaoperturbe, Boolean ignorarNaoPerturbe, EstruturaUsuario eu, TelefoneService telefoneService, String label, String value, Boolean readOnly, String msg, String cpfCnpj, Long atividadeId) {
        super();
        this.create(bloqueioNaoperturbe, ignorarNaoPerturbe, eu, telefoneService, label, value, msg, readOnly, cpfCnpj, atividadeId);
    }

    @Override
    public String getValue() {
        return this.field.getValue();
    }

    /**
     * Retorna o campo
     *
     * @return
     */
    public TextField getField() {
        return this.field;
    }

    /**
     * Cria o campo referente ao telefone
     *
     * @param eu
     * @param label
     */
    private void create(Boolean bloqueioNaoperturbe, Boolean ignorarNaoPerturbe, EstruturaUsuario eu, TelefoneService telefoneService, String label, String value, String msg, boolean readOnly, String cpfCnpj, Long atividadeId) {
        // A null message becomes empty so the WhatsApp link never receives null text.
        this.msg = msg == null ? "" : msg;
        this.bloqueioNaoperturbe = bloqueioNaoperturbe;
        this.ignorarNaoPerturbe = ignorarNaoPerturbe;
        this.telefoneService = telefoneService;
        this.eu = eu;
        this.atividadeId = atividadeId;
        this.cpfCnpj = cpfCnpj;

        HorizontalContainer h = new HorizontalContainer();
        h.setNoWrap();
        this.field.setReadOnly(readOnly);
        this.setLabel(label);
        // Called after every field is assigned, because setValue reads telefoneService and
        // mostraWhats reads the flags and the user.
        this.setValue(value);
        this.setReadOnly(readOnly);
        this.anchor.setWidth("20px");
        this.anchor.setHeight("20px");
        this.anchor.getStyle().set("vertical-align", "middle");
        this.anchorTel.setWidth("20px");
        this.anchorTel.setHeight("20px");
        h.add(this.field, this.anchor, this.anchorTel);
        add(h);

    }

    @Override
    public void setValue(String value) {
        // Null or empty input hides both icons and clears the field.
        if (value == null || value.isEmpty()) {
            this.anchorTel.setVisible(false);
            this.anchor.setVisible(false);
            this.field.clear();
            return;
        }

        String telefone = StringUtil.numbersOnly(value);
        this.field.setValue(telefone);

        // A leading 55 is treated as a country prefix only on numbers longer than 11 digits:
        // 5511912345678 becomes 11912345678, while an 11-digit number starting with 55 is kept.
        if (this.field.getValue().length() > 11 && this.field.getValue().startsWith("55")) {
            this.field.setValue(this.field.getValue().substring(2));
        }
        // Without a service the icons keep whatever visibility they had; only null or empty input
        // hides them.
        if (this.telefoneService != null) {
            this.mostraWhats();
        }

    }

    /**
     * Mostra imagem de whats
     */
    public void mostraWhats() {
        this.mostraWhats(this.telefoneService.temWhats(this.field.getValue()));
    }

    /**
     * Mostra imagem de whatsapp
     *
     * @param temWhats
     */
    private void mostraWhats(Boolean temWhats) {
        // Any exception, such as unboxing a null flag, is caught here, and both icons are
        // hidden.
        try {
            // Unless ignorarNaoPerturbe is set, a number on the do-not-disturb list, or the
            // blocking flag, hides both icons.
            if (!this.ignorarNaoPerturbe && (this.telefoneService.isNaoPerturbe(this.field.getValue())
                    || this.bloqueioNaoperturbe)) {
                this.anchorTel.setVisible(false);
                this.anchor.setVisible(false);
                return;

            }
            this.anchor.setVisible(true);
            // A number outside 10–11 digits leaves the WhatsApp anchor visible but disabled, hides
            // the call image, and skips the click listener.
            if (this.telefoneService == null || this.field.getValue().length() < 10
                    || this.field.getValue().length() > 11) {
                this.anchorTel.setVisible(false);
                this.anchor.setEnabled(Boolean.FALSE);
                return;

            }
            // With WhatsApp, the anchor holds the link built from the number and msg; otherwise it
            // shows a gray icon.
            if (temWhats) {
                this.anchor.getElement().setProperty("innerHTML",
                        "<span>" + WhatsAppUtil.getLink(this.field.getValue(), this.msg) + "</span>");

            } else {
                this.anchor.getElement().setProperty("innerHTML", "<span><img src='images/whats-cinza20.png'></span>");
            }

            // The call image appears only for users with a ramal.
            this.anchorTel.setVisible(this.eu.getUsuario().getRamal() != null);

            // The listener is registered once and kept in telClick, so repeated setValue calls do
            // not stack handlers.
            if (this.telClick == null) this.telClick = this.anchorTel.addClickListener((ComponentEventListener<ClickEvent<Image>> & Serializable) e -> {
                // The listener reads the field when clicked, so the do-not-disturb and ramal
                // checks are repeated against the current number.
                if (this.telefoneService.isNaoPerturbe(this.field.getValue())) {
                    InformationDialog.show("Não Perturbe",
                            "Este número está na base de NÃO PERTURBE, impossível continuar com a ligação.");

                } else if (this.eu.getUsuario().getRamal() == null) {
                    UIUtils.showNotification("Ramal 3CX não definido no cadastro do Usuário");

                } else {
                    // o número vai como parâmetro para não ser interpretado como código
                    UI.getCurrent().getPage().executeJs(
                            "window.open('https://crm-pbx.example/webclient/#/people?phone=' + encodeURIComponent($0),'3cxWindow','width=500,height=500')",
                            this.field.getValue());
                    // The call is recorded only when an activity id or a CPF/CNPJ links it to
                    // something.
                    if (this.atividadeId != null || this.cpfCnpj != null) {
                        this.telefoneService.gravarChamada3cx(this.eu, this.field.getValue(), this.cpfCnpj,
                                this.atividadeId);
                    }
                }
            });
            // Enabled only when the number has WhatsApp, matching the gray icon case.
            this.anchor.setEnabled(temWhats);

        } catch (Exception e1) {
            this.anchorTel.setVisible(false);
            this.anchor.setVisible(false);
        }

    }

    @Override
    public void setLabel(String label) {
        this.field.setLabel(label);

    }

    @Override
    protected String generateModelValue() {
        return this.field.getValue();
    }

    @Override
    protected void setPresentationValue(String t) {
        // Null is ignored, keeping the previous text. The value goes straight to the text field
        // without digit reduction or icon refresh.
        if (t != null) {
            this.field.setValue(t);
        }
    }

    public void setWidth(String width) {
        // Only the inner text field is resized, not the icons or the container.
        this.field.setWidth(width);
    }

}
