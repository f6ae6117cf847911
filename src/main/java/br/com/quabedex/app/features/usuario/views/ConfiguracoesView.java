/*
 * Builds the page where the signed-in user edits their own name, daily-report option and theme,
 * and from which they open the dialogs for e-mail/phone and password changes. Content is built
 * only when the view is attached and the session is authenticated. The fields are filled from the
 * current user. Salvar writes the field values back onto that same user object and passes it to
 * UsuarioService, showing any BusinessException message as a notification.
 */
package br.com.quabedex.app.features.usuario.views;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.shared.exception.BusinessException;
import br.com.quabedex.app.features.usuario.dto.UsuarioTemaEnum;
import br.com.quabedex.app.features.usuario.model.Usuario;
import br.com.quabedex.app.features.usuario.service.UsuarioSenhaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.security.SecurityContext;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import org.springframework.beans.factory.annotation.Autowired;

@Route(value = "configuracoes", layout = MainLayout.class)
@PageTitle(value = "Minhas configurações")
@RolesAllowed({"USER_CONFIG_VIEW"})
public class ConfiguracoesView extends ViewFrame implements SecurityContext {

    private static final long serialVersionUID = 1L;
    private final UsuarioService usuarioService;
    private final UsuarioConfirmacaoView ucv;
    private final UsuarioSenhaService usuarioSenhaService;

    // Spring injects the services and the confirmation view; nothing is built until attach.
    @Autowired
    public ConfiguracoesView(UsuarioService usuarioService, UsuarioConfirmacaoView ucv, UsuarioSenhaService usuarioSenhaService) {
        this.ucv = ucv;
        this.usuarioSenhaService = usuarioSenhaService;
        this.usuarioService = usuarioService;
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // When not authenticated no content is set and the page stays empty.
        if(autenticado()) {
            setViewContent(createContent());
        }
    }

    private VerticalContainer createContent() {
        this.setWidth("400px");
        TextField nome = new TextField("Nome");
        nome.setWidth("380px");

        // The three options stand for a three-state Boolean on the user: "Somente eu" is false,
        // "Com Hierarquia" is true, "Não Receber" is null.
        RadioButtonGroup<String> rb = new RadioButtonGroup<>();
        rb.setLabel("Informativo Diario");
        rb.setItems("Somente eu", "Com Hierarquia", "Não Receber");

        Button updateEt = UIUtils.createSmallButton("Atualizar E-mail e Telefone");
        // Opens the e-mail/phone confirmation for the current user, passing the theme name
        // "light".
        updateEt.addClickListener(e -> ucv.create(getEu(), "light"));

        Button updatePass = UIUtils.createSmallButton("Alterar Senha");
        // A new password view is built on every click for the current user. The other arguments
        // are false and "light", and no reference to the view is kept here.
        updatePass.addClickListener(e -> new UsuarioNovaSenhaView(getEu().getUsuario(), usuarioSenhaService, false, "light"));

        Button updateButton = UIUtils.createSmallButton("Salvar");

        ComboBox<UsuarioTemaEnum> cbTheme = new ComboBox<>();
        cbTheme.setPlaceholder("Tema");
        cbTheme.setItems(UsuarioTemaEnum.values());
        // Preselects the theme stored on the user, so saving without touching the box keeps it.
        cbTheme.setValue(getEu().getUsuario().getTema());

        updateButton.addClickListener(e -> {
            try {
                // Blocks saving with an empty name. The field starts filled, so this only triggers
                // if the user cleared it.
                if(nome.getValue().isEmpty()) {
                    Notification.show("O campo Nome é obrigatorio");
                    return;
                }
                // The user object from the session context is changed in place before salvar is
                // called.
                Usuario usuario = getEu().getUsuario();
                usuario.setNome(nome.getValue());
                // Any value other than the first two options, including no selection, is stored as
                // null, that is "Não Receber".
                if("Somente eu".equals(rb.getValue()))
                    usuario.setInformativoComHierarquia(false);
                else if("Com Hierarquia".equals(rb.getValue()))
                    usuario.setInformativoComHierarquia(true);
                else
                    usuario.setInformativoComHierarquia(null);
                usuario.setTema(cbTheme.getValue());
                usuarioService.salvar(usuario, getEu());
                Notification.show("Alterações efetuadas com sucesso");
            }catch (BusinessException ex) {
                Notification.show(ex.getMessage());
            }
        });

        // The fields are filled after the listener is registered; this is harmless because the
        // listener reads the values only at click time.
        nome.setValue(this.getEu().getUsuario().getNome());
        // Reverse of the save mapping: null selects "Não Receber", true selects "Com Hierarquia",
        // false selects "Somente eu".
        if(this.getEu().getUsuario().getInformativoComHierarquia() == null)
            rb.setValue("Não Receber");
        else if(this.getEu().getUsuario().getInformativoComHierarquia())
            rb.setValue("Com Hierarquia");
        else
            rb.setValue("Somente eu");

        // The two dialog buttons sit in a footer, apart from the Salvar button.
        return new VerticalContainer(nome, rb, cbTheme, updateButton, new FooterContainer(updateEt, updatePass)).setSpacingOn();
    }
}
