/*
 * Builds and saves a WhatsApp contact through a dialog whose form create rebuilds on every call.
 * form loads the fields from the given record, or starts a new one with an optional fixed
 * CPF/CNPJ. salvar checks the number, login, WhatsApp presence, name, account and duplicate in
 * turn, with a notification and no save on the first failure. On success it fills and saves the
 * record, then makes sure each listed CPF/CNPJ has a client and marks the contact's e-mail on it
 * as valid. The dialog closes only after a successful save.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.model.TipoContatoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppFuncaoEnum;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppHave;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype Spring bean, owned by the dialog that injects it, used as a dialog to create or edit
 * a WhatsApp contact. The form is rebuilt on each create().
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppCadastroView extends Dialog implements SecurityContext {

    private static final long serialVersionUID = 1L;
    @Autowired
    private WhatsAppService whatsAppService;
    @Autowired
    private WhatsAppHaveService whatsAppHaveService;
    @Autowired
    private WhatsAppContaService whatsappContaService;
    @Autowired
    private EstruturaUsuarioService eus;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private UsuarioService usuarioService;
    // Ficha
    private ListField txtCnpj;
    private TextField txtWNumero;
    private TextField txtWNome;
    private EmailField txtWEmail;
    private TextField txtLogin;
    private ComboBox<WhatsAppFuncaoEnum> cbFuncao;
    /**
     * The record being created or edited; form sets it, and the save listener passes it to salvar.
     */
    private WhatsApp w;
    /**
     * A CPF/CNPJ to preset on new records; it stays until the next create call.
     */
    private String cnpj;

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    /**
     * removeAll drops the previous form, so reusing this prototype bean never stacks forms.
     */
    public void create(final WhatsApp w, String cnpj) {
        this.cnpj = cnpj;
        removeAll();
        add(form(w));
        open();
    }

    private VerticalLayout form(final WhatsApp whats) {
        w = whats;
        setWidth("300px");

        txtCnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "CNPJS");
        txtCnpj.setWidthFull();
        // A preset CPF/CNPJ applies only to new records and is locked so the new contact stays
        // tied to that document.
        if (whats == null && cnpj != null && !cnpj.isEmpty()) {
            txtCnpj.setValue(cnpj);
            txtCnpj.setEnabled(false);
        }

        txtWNumero = new TextField("*Número");
        txtWNumero.setWidth("160px");
        txtWNome = new TextField("*Nome");
        txtWNome.setWidthFull();
        txtWEmail = new EmailField("E-mail");
        txtWEmail.setWidthFull();
        cbFuncao = new ComboBox<>("Função", WhatsAppFuncaoEnum.values());
        cbFuncao.setItemLabelGenerator(Enum::name);
        txtLogin = new TextField("Login");
        txtLogin.setWidthFull();
        // For a new record the number field stays editable; an existing record locks it below.
        if (w == null) {
            w = new WhatsApp();
        } else {
            // Stored CPF/CNPJs are comma-separated and only valid ones are loaded; for "A,B" with
            // only A valid, the field shows just A, and an invalid single value leaves it empty.
            if (w.getCpfCnpj() != null) {
                Set<String> ss = new HashSet<>();
                if (w.getCpfCnpj().contains(",")) {
                    for (String s : w.getCpfCnpj().split(",")) {
                        if (ValidationUtil.isValidCnpjAndCpf(s)) {
                            ss.add(s);
                        }
                    }
                } else if (ValidationUtil.isValidCnpjAndCpf(w.getCpfCnpj())) {
                    ss.add(w.getCpfCnpj());
                }
                txtCnpj.setValue(ss);
            }
            txtWNumero.setValue(w.getNumero() == null ? "" : w.getNumero());
            // The number cannot change on edit, since salvar checks duplicates by number and
            // account.
            txtWNumero.setReadOnly(true);
            txtWNome.setValue(w.getNome() == null ? "" : w.getNome());
            txtWEmail.setValue(w.getEmail() == null ? "" : w.getEmail());
            txtLogin.setValue(w.getLogin() == null ? "" : w.getLogin());
            if (w.getFuncao() != null) {
                cbFuncao.setValue(w.getFuncao());
            }
        }
        Button btnSave = UIUtils.createSmallButton("Salvar");
        btnSave.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            salvar(w);
        });
        Button btnClose = UIUtils.createSmallButton("Fechar");
        btnClose.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());

        // In neo CRM the login field takes the place of the function combo box; the other layout
        // omits login but still saves any value loaded from the record.
        if (isNeoCrm()) {
            return new VerticalContainer(txtWNumero, txtWNome, txtCnpj, txtWEmail, txtLogin, new FooterContainer(btnClose, btnSave));
        }

        return new VerticalContainer(txtWNumero, txtWNome, txtCnpj, txtWEmail, cbFuncao, new FooterContainer(btnClose, btnSave));
    }

    private void salvar(WhatsApp w) {
        // Digits only; a number over 11 digits that starts with 55 loses that prefix, so a
        // 13-digit 55… value becomes its last 11 digits, and the field is updated to show it.
        String numero = StringUtil.numbersOnly(txtWNumero.getValue());
        if (numero.length() > 11 && numero.startsWith("55")) {
            numero = numero.substring(2);
            txtWNumero.setValue(numero);
        }
        if (!TelefoneUtil.isValid(numero)) {
            UIUtils.showNotification("Telefone inválido");
        } else if (txtLogin.getValue() != null && !txtLogin.getValue().isEmpty()
                && (usuarioService.getByLogin(txtLogin.getValue()) == null)) {
            UIUtils.showNotification("Login não encontrado");
        } else {
            // The number must be known to have WhatsApp; the number stored later is the one this
            // lookup returns, not the typed one.
            WhatsAppHave have = whatsAppHaveService.getHave(numero);
            if (have != null && have.getHave()) {
                if (txtWNome.getValue() != null && !txtWNome.getValue().isEmpty()) {
                    WhatsAppConta wc = null;
                    // The user's own WhatsApp account wins; otherwise the first account returned
                    // for the structure with the flags true and false is used.
                    if (getUsuario().getWhatsappConta() != null) {
                        wc = getUsuario().getWhatsappConta();
                    } else {
                        List<WhatsAppConta> listaWc = whatsappContaService
                                .getContaByEstruturaAndAtendimentoAndMarketing(getEstrutura(), true, false);
                        if (!listaWc.isEmpty()) {
                            wc = listaWc.get(0);
                        }
                    }
                    if (wc != null) {
                        WhatsApp wExists = whatsAppService.getByNumeroAndConta(have.getNumeroWhats(), wc);
                        // An existing record with the same number and account is accepted only if
                        // it is this record; for a new record the id is null, so any match is
                        // refused as a duplicate.
                        if (wExists == null || wExists.getId().equals(w.getId())) {
                            // The message depends on whether the record already had an id before
                            // saving.
                            if (w.getId() != null) {
                                UIUtils.showNotification("Atualizado com sucesso");
                            } else {
                                UIUtils.showNotification("Cadastro criado com sucesso");
                            }
                            // Saved in the same comma-separated form that form splits when
                            // loading.
                            w.setCpfCnpj(StringUtils.join(txtCnpj.getValue(), ","));
                            w.setLogin(txtLogin.getValue());
                            w.setCriador(getEu());
                            // Creator and creation time are set on every save, edits included.
                            w.setDataHoraCriacao(LocalDateTime.now());
                            w.setEtapa(WhatsAppEtapaEnum.FECHADO);
                            w.setNome(txtWNome.getValue());
                            w.setEmail((txtWEmail.getValue() != null && !txtWEmail.getValue().isEmpty())
                                    ? txtWEmail.getValue() : null);
                            w.setFuncao(cbFuncao.getValue());
                            w.setNumero(have.getNumeroWhats());
                            // The last attendant is set to the structure's master.
                            w.setUltimoAtendente(eus.getMasterEstrutura(getEstrutura()));
                            w.setWhatsappConta(wc);

                            // The contact is saved before the client updates, so a failure there
                            // leaves it saved and the dialog open.
                            whatsAppService.save(w);

                            // Only valid CPF/CNPJs get a client, created if missing; the e-mail
                            // step runs only for a valid e-mail.
                            for (String s : txtCnpj.getValue()) {
                                if (ValidationUtil.isValidCnpjAndCpf(s)) {
                                    Cliente cliente = clienteService.getAndCreateCliente(getEu(), s);
                                    if (w.getEmail() != null && ValidationUtil.isValidEmail(w.getEmail())) {
                                        // The e-mail is trimmed and lowercased, the same form
                                        // compared in the existing-contact branch; contains relies
                                        // on ClienteContato's equals.
                                        ClienteContato cc = new ClienteContato(cliente, TipoContatoEnum.EMAIL, w.getEmail().trim().toLowerCase());
                                        if (!cliente.getClienteContato().contains(cc)) {
                                            cc.setVerificado(ClienteContatoVerficadoEnum.VALIDO);
                                            cliente.getClienteContato().add(cc);
                                            clienteService.salvar(cliente, getEu());
                                        } else {
                                            // An existing e-mail contact is marked valid and the
                                            // client saved, once for each matching contact.
                                            cliente.getClienteContato().forEach(e -> {
                                                if (e.getTipo().equals(TipoContatoEnum.EMAIL) && e.getValor().equals(w.getEmail().trim().toLowerCase())) {
                                                    e.setVerificado(ClienteContatoVerficadoEnum.VALIDO);
                                                    clienteService.salvar(cliente, getEu());
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                            // Reached only after every check passed; the other branches leave the
                            // dialog open with a notification.
                            close();
                        } else {
                            UIUtils.showNotification("Este número já está cadastrado.");
                        }
                    } else {
                        UIUtils.showNotification("Não localizei conta whatsapp business nessa estrutura");
                    }
                } else {
                    UIUtils.showNotification("Nome é obrigatório");
                }
            } else {
                UIUtils.showNotification("Este número não tem whatsapp");
            }
        }
    }
}
