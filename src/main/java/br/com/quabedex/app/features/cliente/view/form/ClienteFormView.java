/*
 * Builds and runs a Spring prototype Vaadin dialog that creates or edits one Cliente.
 * create(cliente, atividadeId) stores the client, opens the dialog and rebuilds all of its
 * content: a top bar from getStart with the document field, action buttons and credit balance, a
 * scrolling body of sub-forms, and a footer from getRodape with the save button. Entering a new
 * CPF/CNPJ validates it, rejects duplicates, and then either starts a fresh Cliente or looks the
 * document up in the background. Background replies come back through UI.access in the listener
 * methods, and the cliente field is the state they all share. Contacts load through povoaContatos,
 * and saving waits for that load, then get() copies every widget back into cliente before
 * clienteService.salvar.
 */
package br.com.quabedex.app.features.cliente.view.form;

import br.com.quabedex.app.components.AudioPlayerView;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cep.service.CepService;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteClassificacao;
import br.com.quabedex.app.features.cliente.model.ClienteContato;
import br.com.quabedex.app.features.cliente.model.ClienteDTO;
import br.com.quabedex.app.features.cliente.model.ClienteResponsavel;
import br.com.quabedex.app.features.cliente.model.ClienteTag;
import br.com.quabedex.app.features.cliente.service.ClienteAnexoService;
import br.com.quabedex.app.features.cliente.service.ClienteLogService;
import br.com.quabedex.app.features.cliente.service.ClienteProdutoService;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.service.ClienteTagService;
import br.com.quabedex.app.features.cliente.view.ClienteAnexoView;
import br.com.quabedex.app.features.cliente.view.ClienteAtividadeView;
import br.com.quabedex.app.features.cliente.view.ClienteContatoComp;
import br.com.quabedex.app.features.cliente.view.ClienteLogView;
import br.com.quabedex.app.features.cliente.view.ClienteProdutoView;
import br.com.quabedex.app.features.cliente.view.ClienteTimeLineView;
import br.com.quabedex.app.features.creditos.CreditosCompraView;
import br.com.quabedex.app.features.endereco.EnderecoView;
import br.com.quabedex.app.features.endereco.model.Endereco;
import br.com.quabedex.app.features.endereco.model.EnderecoTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.BorderStyle;
import br.com.quabedex.app.features.layout.util.Overflow;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeView;
import br.com.quabedex.app.features.pessoa.PessoaView;
import br.com.quabedex.app.features.pessoa.service.PessoaService;
import br.com.quabedex.app.features.portabilidade.service.PortabilidadeConsultaService;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.features.trescx.TrescxGravacaoView;
import br.com.quabedex.app.features.trescx.service.TrescxChamadaService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.DialogProgressBar;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.NumberField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.Command;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes every bean lookup return a new dialog, so the mutable fields below belong
 * to a single form instance.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ClienteFormView extends Dialog implements SecurityContext {

    private static final long serialVersionUID = 1L;

    @Autowired
    private ClienteService clienteService;

    @Autowired
    private EstruturaUsuarioService estruturaUsuarioService;
    @Autowired
    private UsuarioHierarquiaService hierarquiaService;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private ClienteTagService clienteTagService;
    @Autowired
    private PessoaService pessoaService;
    @Autowired
    private ClienteAnexoService clienteAnexoService;
    @Autowired
    private ApplicationContext context;
    @Autowired
    private PedidoService pedidoService;
    @Autowired
    private ClienteProdutoService clienteProdutoService;
    @Autowired
    private ClienteLogService clienteLogService;
    @Autowired
    private CreditosCompraView ccv;
    @Autowired
    private ClienteFormSerasa clienteFormSerasa;
    @Autowired
    private ClienteFormWhats clienteFormWhats;
    @Autowired
    private ClienteFormEnriquecimento clienteFormEnriquecimento;
    @Autowired
    private ClienteFormBi clienteFormBi;
    @Autowired
    private TrescxChamadaService trescxChamadaService;
    @Autowired
    private AudioPlayerView audioPlayerView;
    @Autowired
    private CepService cepService;
    @Autowired
    private TelefoneService telefoneService;
    @Autowired
    private PortabilidadeConsultaService portabilidadeConsultaService;

    /**
     * Both are recreated on every create() call; the references are kept so the save handler can
     * validate them and get() can read their values.
     */
    private ClienteContatoComp clienteContatoComp;
    private ClienteFormVencimento clienteFormVencimento;

    /**
     * The client being edited and the state every method shares. It is null in new-client mode
     * until a document is accepted, and saves and background callbacks replace it with the
     * returned entity.
     */
    private Cliente cliente;
    private TextField cpfCnpj;
    private VerticalContainer dadosBasicos;
    private TextField txtNome;
    private TextArea txtObservacao;
    private MultiSelectComboBox<HierarquiaDTO> cbResp;
    private MultiComboBox<ClienteTag> cbTags;
    /**
     * Read only while create() builds the content, so it must be set before create is called to
     * show the comments section.
     */
    private String mensagem;
    private H5 header;
    private TextField txtCreditos;
    private ComboBox<ClienteClassificacao> cbClassificacao;
    private NumberField tempoMedio;
    private TextField loginGestor;
    private TextField senhaGestor;
    private TextField loginContaOnline;
    private TextField senhaContaOnline;
    private TextField cpfContaOnline;
    private EstruturaUsuario eu;
    /**
     * Passed through to the contact component and kept across the rebuild that follows a save; the
     * single-argument create resets it to null.
     */
    private Long atividadeId;
    private EnderecoView enderecoView;
    private final DialogProgressBar dialogProgressBar = new DialogProgressBar();
    /**
     * Final and created once, so it survives every rebuild: each new mainLayout re-adds it and
     * povoaContatos refills it.
     */
    private final VerticalLayout containerContatos = new VerticalContainer();
    private VerticalLayout mainLayout;
    private Scroller scroller;
    /**
     * True from the moment povoaContatos starts the asynchronous temWhats check until
     * listenerContatos accepts the reply; the save button refuses to save while it is set.
     */
    private Boolean aguardarContatos = false;
    /**
     * The exact set handed to temWhats. listenerContatos compares by reference to drop replies
     * from an earlier request that a later povoaContatos call has replaced.
     */
    private Set<ClienteContato> contatosPendentes;

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // The superclass call must run first; the contacts section is then refilled each time the
        // dialog is attached.
        super.onAttach(attachEvent);
        povoaContatos();
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        super.onDetach(detachEvent);
    }

    public Cliente getCliente() {
        return cliente;
    }

    /**
     * Replaces the Spring Security context held by SecurityContextHolder, which by default is per
     * thread, so it affects only the calling thread.
     */
    public void setContext(org.springframework.security.core.context.SecurityContext context) {
        SecurityContextHolder.setContext(context);
    }

    public void setMensagem(String msg) {
        this.mensagem = msg;
    }

    /**
     * A null cliente opens the form in new-client mode, where only the document field can be used
     * until a valid CPF/CNPJ is entered.
     */
    public void create(Cliente cliente) {
        create(cliente, null);
    }

    /**
     * The header and a fresh dadosBasicos must exist before create() runs, because the private
     * create() adds the header and getStart fills dadosBasicos. eu is fetched again on every call.
     */
    public void create(Cliente cliente, Long atividadeId) {
        setDraggable(true);
        this.cliente = cliente;
        this.atividadeId = atividadeId;
        this.eu = getEu();
        header = UIUtils.createHeader("Cadastro de Clientes");
        dadosBasicos = new VerticalContainer();
        open();
        create();
    }

    private void create() {
        // Clears the previous content so that calling create again after a save, or after a
        // background lookup, rebuilds the form from scratch instead of stacking a second copy.
        removeAll();
        setCloseOnOutsideClick(false);
        setWidth("100%");
        setMaxWidth("850px");
        setHeight("95%");

        VerticalLayout lay = new VerticalLayout();
        lay.setMargin(false);
        lay.setHeight("100%");

        lay.add(header);
        // getStart also builds txtNome and, for an existing client, fills dadosBasicos through
        // abreCliente, so it must run before dadosBasicos is added below.
        lay.add(getStart());

        mainLayout = new VerticalLayout();
        lay.setPadding(true);
        lay.setSpacing(true);

        enderecoView = new EnderecoView(cepService, getEnd(cliente), EnderecoTipoEnum.COMERCIAL, "Endereço");
        clienteContatoComp = new ClienteContatoComp(telefoneService, portabilidadeConsultaService);
        clienteFormVencimento = new ClienteFormVencimento(cliente);
        
        mainLayout.add(dadosBasicos);
        mainLayout.add(enderecoView);
        mainLayout.add(containerContatos);
        mainLayout.add(clienteFormVencimento);
        mainLayout.add(clienteFormSerasa.create(cliente));
        mainLayout.add(clienteFormEnriquecimento.create(cliente));
        // The callback lets this sub-form return an updated Cliente, which replaces the current
        // one and reloads the contacts section.
        mainLayout.add(clienteFormWhats.create(cliente, false, this::listenerPovoaContatos));

        // The BI section is added only when isVivo() holds, and operator credentials only when
        // isTelefonia() holds; get() follows the same isTelefonia() check when reading them back.
        if (isVivo()) {
            mainLayout.add(clienteFormBi.create(cliente));
        }
        if (isTelefonia()) {
            mainLayout.add(getDadosOperadora());
        }

        if (this.mensagem != null && !this.mensagem.isBlank()) {
            mainLayout.add(getBroadMessage());
        }

        UIUtils.setBorder(BorderStyle.GROOVE, dadosBasicos, clienteFormSerasa, clienteFormVencimento,
                clienteFormBi, containerContatos, enderecoView, clienteFormEnriquecimento);

        // The scroller must be assigned before getRodape runs, because the footer's go-to-top and
        // go-to-bottom buttons are bound to it.
        scroller = UIUtils.createScroller(mainLayout);
        scroller.setWidth("100%");
        scroller.setId("scrollerFormVIew");

        lay.add(scroller);
        lay.add(getRodape());
        this.add(lay);
    }

    public H5 getCabecalho() {
        return header;
    }

    private void atualizarSaldo() {
        // Prefixes the balance's toString with "R$ ", so a balance printing as 150.00 reads "R$
        // 150.00". txtCreditos must already exist when this is called.
        txtCreditos.setValue("R$ " + usuarioService.getCreditos(getEu().getUsuario()).toString());
    }

    private void comprarCreditos() {
        // Opens the purchase view for the current user and attaches a listener so that its close
        // button closes it.
        ccv.create(getEu());
        ccv.getCloseButton().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> ccv.close());
    }

    /**
     * Rebuilds the client section from cliente, which must be non-null because getObservacao is
     * called on it directly. txtNome must already exist, since only its value is set here.
     */
    private void abreCliente() {
        dadosBasicos.removeAll();
        dadosBasicos.add(new Hr());
        dadosBasicos.add(UIUtils.createHeader("Dados do Cliente"));

        txtObservacao = new TextArea("Dados Complementares");
        txtObservacao.setWidthFull();
        txtObservacao.setValue(cliente.getObservacao() == null ? "" : cliente.getObservacao());

        txtNome.setValue(cliente.getNome() == null ? "" : cliente.getNome());
        
        // The hierarchy list serves as both the selectable options and the lookup table for
        // preselection. Matching is by estruturaUsuario id, so a responsible person whose id is
        // not in this list is not preselected, and get() will remove them on the next save.
        List<HierarquiaDTO> hierarquia = hierarquiaService.getHierarquiaDto(eu);

        cbResp = new MultiSelectComboBox<>("Responsáveis", hierarquia);
        cbResp.setWidth("100%");
        cbResp.setItemLabelGenerator(HierarquiaDTO::getLoginAndEquipeName);
        cbResp.setEnabled(hasPermission("CLIENTE_RESPONSAVEL_CHANGE"));

        if (cliente != null && cliente.getClienteResponsavel() != null && !cliente.getClienteResponsavel().isEmpty()) {
            List<HierarquiaDTO> seleciondaos = new ArrayList<>();
            for(ClienteResponsavel cr: cliente.getClienteResponsavel()){
                for(HierarquiaDTO hd: hierarquia) {
                    // The inner break stops at the first match, so each ClienteResponsavel adds at
                    // most one item to the selection.
                    if(hd.getEstruturaUsuarioId().equals(cr.getEstruturaUsuario().getId())) {
                        seleciondaos.add(hd);
                        break;
                    }
                }
            }            
            cbResp.setValue(seleciondaos);
        }
        // The first list holds every tag of the structure; the second resolves the client's tag
        // string into tag objects. The selection is built from items of the first list with
        // matching ids, so the combo's value uses the same instances as its items.
        List<ClienteTag> tags = clienteTagService.getTags(getEstrutura());
        Set<ClienteTag> tagsDoCliente = clienteTagService.getTags(getEstrutura(), cliente.getTags());

        cbTags = new MultiComboBox<>("Tags", tags);
        cbTags.setItemLabelGenerator(ClienteTag::getTag);
        cbTags.setEnabled(hasPermission("CLIENTE_TAGS_CHANGE"));
        cbTags.setWidth("100%");

        if (cliente != null && cliente.getTags() != null && !cliente.getTags().isBlank()) {
            List<ClienteTag> lct = new ArrayList<>();
            for(ClienteTag ct: tags) {
                for(ClienteTag ctc: tagsDoCliente) {
                    if(ct.getId().equals(ctc.getId())) {
                        lct.add(ct);
                    }
                }
            }
            cbTags.setValue(lct);
        }

        // The classification options depend on the structure type, so the options differ between
        // structures.
        cbClassificacao = new ComboBox<>("Classificação", clienteService.getClassificacao(getEstrutura().getEstruturaTipo()));
        cbClassificacao.setItemLabelGenerator(ClienteClassificacao::getNome);
        if (cliente != null && cliente.getClienteClassificacao() != null) {
            cbClassificacao.setValue(cliente.getClienteClassificacao());
        }

        tempoMedio = new NumberField("Tempo Médio");
        // Shown only when isClaro() holds, but get() always reads the field. The Integer field
        // becomes a double here, and get() truncates it back, so 12.7 is saved as 12.
        tempoMedio.setVisible(isClaro());
        if (cliente != null && cliente.getTempoMedio() != null) {
            tempoMedio.setValue(cliente.getTempoMedio().doubleValue());
        }

        dadosBasicos.add(cbResp, cbTags, cbClassificacao, tempoMedio, txtObservacao);
    }

    /**
     * Copies the client's flat address fields into an Endereco for EnderecoView. A null client
     * yields an empty Endereco, which is what new-client mode shows.
     */
    private Endereco getEnd(Cliente c) {
        Endereco end = new Endereco();
        if (c == null) {
            return end;
        }
        end.setBairro(c.getBairro());
        end.setCep(c.getCep());
        end.setCidade(c.getCidade());
        end.setComplemento(c.getComplemento());
        end.setEstado(c.getEstado());
        end.setLogradouro(c.getLogradouro());
        end.setNumero(c.getNumero());
        return end;
    }

    /**
     * Writes every widget value into the existing cliente object and returns that same instance.
     * It expects abreCliente to have built cbResp, cbTags, cbClassificacao, tempoMedio and
     * txtObservacao.
     */
    private Cliente get() {
        // Copies the matching address properties from the Endereco onto the Cliente, skipping "id"
        // so the address id cannot overwrite the client's id.
        BeanUtils.copyProperties(enderecoView.getValue(), cliente, "id");
        if (clienteContatoComp.getValue() != null) {
            cliente.setClienteContato(new HashSet<>(clienteContatoComp.getValue()));
        } else {
            cliente.setClienteContato(new HashSet<>());
        }
        //Implementação para atualizar a lista de responsáveis
        if(cbResp != null){
            // First pass: adds a new ClienteResponsavel for each selected entry that has no
            // existing link with the same id, loading the EstruturaUsuario by id. Links that
            // already exist are kept as they are.
            for(HierarquiaDTO h: cbResp.getValue()) {
                boolean incluir = true;
                for(ClienteResponsavel cr: cliente.getClienteResponsavel()) {
                    if(h.getEstruturaUsuarioId().equals(cr.getEstruturaUsuario().getId())) {
                        incluir = false;
                        break;
                    }
                }
                if(incluir) {
                    EstruturaUsuario u = estruturaUsuarioService.getById(h.getEstruturaUsuarioId());
                    cliente.getClienteResponsavel().add(new ClienteResponsavel(cliente, u));
                }
            }
        }
        // Second pass: removes any link whose id is no longer selected. It iterates over a copy
        // because removing from the set while iterating it would throw
        // ConcurrentModificationException. For example, existing ids {3, 5} with selection {5, 8}
        // give {5, 8} after both passes.
        Set<ClienteResponsavel> lcr = new HashSet<>(cliente.getClienteResponsavel());
        for(ClienteResponsavel cr: lcr) {
            boolean excluir = true;
            for(HierarquiaDTO h: cbResp.getValue()) {
                if(h.getEstruturaUsuarioId().equals(cr.getEstruturaUsuario().getId())) {
                    excluir = false;
                    break;
                }
            }
            if(excluir) {
                cliente.getClienteResponsavel().remove(cr);
            }
        }

        cliente.setVencimentos(clienteFormVencimento.getVencs());
        // Points each due-date entry back to its owning client before saving, so every child
        // references the parent being saved.
        cliente.getVencimentos().forEach(e -> e.setCliente(cliente));
        cliente.setDataHoraAtualizacao(LocalDateTime.now());
        cliente.setNome(txtNome.getValue());
        cliente.setObservacao(txtObservacao.getValue() == null ? "" : txtObservacao.getValue());
        // Turns the selected tag objects back into the single tag string stored on the client.
        cliente.setTags(clienteTagService.getStringtags(cbTags.getValue()));
        cliente.setTempoMedio(tempoMedio.getValue() == null ? null : tempoMedio.getValue().intValue());
        cliente.setClienteClassificacao(cbClassificacao.getValue());

        // The credential fields exist only when getDadosOperadora was built under the same
        // isTelefonia() check, so they are read only then.
        if (isTelefonia()) {
            cliente.setLoginContaOnline(loginContaOnline.getValue() == null ? null : loginContaOnline.getValue());
            cliente.setSenhaContaOnline(senhaContaOnline.getValue() == null ? null : senhaContaOnline.getValue());
            cliente.setCpfContaOnline(cpfContaOnline.getValue() == null ? null : cpfContaOnline.getValue());
            cliente.setLoginGestor(loginGestor.getValue() == null ? null : loginGestor.getValue());
            cliente.setSenhaGestor(senhaGestor.getValue() == null ? null : senhaGestor.getValue());
        }

        return cliente;
    }

    /**
     * Builds a flat summary in which null text fields become "" and a null id stays null. A null
     * cliente yields an empty DTO.
     */
    public ClienteDTO getClienteDTO(){
        ClienteDTO dto = new ClienteDTO();
        if(cliente == null) {
            return dto;
        }
        dto.setBairro(cliente.getBairro() == null
                ? ""
                : cliente.getBairro()
        );
        dto.setCidade(cliente.getCidade() == null
                ? ""
                : cliente.getCidade()
        );
        dto.setCpfCnpj(cliente.getCpfCnpj() == null
                ? ""
                : cliente.getCpfCnpj()
        );
        dto.setEstado(cliente.getEstado() == null
                ? ""
                : cliente.getEstado()
        );
        dto.setId(cliente.getId() == null
                ? null
                : cliente.getId()
        );
        dto.setTags(cliente.getTags() == null
                ? ""
                : cliente.getTags()
        );
        dto.setNome(cliente.getNome() == null
                ? ""
                : cliente.getNome()
        );
        return dto;
    }

    /**
     * Shows mensagem in a bordered block that is disabled for a client that has no id yet. The
     * message is set as inner HTML inside a span, so it is rendered as markup.
     */
    private VerticalLayout getBroadMessage() {
        VerticalLayout cv = new VerticalLayout();
        UIUtils.setBorder(BorderStyle.GROOVE, cv);
        cv.removeAll();
        cv.setEnabled(cliente != null && cliente.getId() != null);

        cv.add(new Hr());
        cv.add(UIUtils.createHeader("Comentários"));
        Div div = new Div();
        div.getElement().setProperty("innerHTML", "<span>" + mensagem + "</span>");
        div.setWidthFull();
        UIUtils.setShadow(Shadow.XS, div);
        UIUtils.setOverflow(Overflow.AUTO, div);
        div.setMaxHeight("200px");
        cv.add(div);

        return cv;
    }

    /**
     * The footer buttons are Close, Go to Bottom, Go to Top and Save. Save is enabled only when
     * the CLIENTE_SAVE permission holds and possoAlterar accepts this client and user; this is
     * evaluated when the form is built.
     */
    private FooterContainer getRodape() {
        Button btnGoUp = UIUtils.createTopButton(scroller);
        Button btnGoBottom = UIUtils.createBottomButton(scroller);

        Button btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
        btnFechar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());

        Button btnSalvar = UIUtils.createSmallButton("Salvar", VaadinIcon.INBOX);
        btnSalvar.setEnabled(hasPermission("CLIENTE_SAVE") && clienteService.possoAlterar(cliente, eu));
        btnSalvar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The order of checks matters. Saving is refused while the contact check is pending,
            // then contacts and due dates are validated, where an empty string means no errors.
            // Only after that is get() saved.
            if(aguardarContatos) {
                UIUtils.showNotification("Para Salvar, aguarde carregar os contatos");
                return;
            }
            String contatoErros = clienteContatoComp.validar();
            if(!contatoErros.isEmpty()) {
                UIUtils.showNotification(contatoErros);
                return;
            }
            String vencimentoErros = clienteFormVencimento.validar();
            if(!vencimentoErros.isEmpty()) {
                UIUtils.showNotification(vencimentoErros);
                return;
            }
            cliente = clienteService.salvar(get(), eu);
            UIUtils.showNotification("Salvo com sucesso!");
            // Rebuilds the whole dialog from the saved entity so that buttons needing an id become
            // enabled, and then reloads the contacts for the new content.
            create(cliente, atividadeId);
            povoaContatos();
        });

        FooterContainer footer = new FooterContainer(btnFechar, btnGoBottom, btnGoUp, btnSalvar);
        footer.setWidthFull();
        return footer;
    }

    /**
     * Builds the top row. The 11 to 18 length limits allow a bare 11-digit CPF up to a formatted
     * 18-character CNPJ such as 00.000.000/0000-00. For an existing client the document field is
     * read-only and the data section is filled right away.
     */
    private VerticalContainer getStart() {
        cpfCnpj = new TextField("CPF-CNPJ");
        cpfCnpj.setMinLength(11);
        cpfCnpj.setMaxLength(18);
        cpfCnpj.setWidth("150px");

        txtNome = new TextField("Razão social/Nome");
        txtNome.setWidthFull();
        if (cliente != null) {
            cpfCnpj.setReadOnly(true);
            cpfCnpj.setValue(cliente.getCpfCnpj());
            abreCliente();
        }

        cpfCnpj.addValueChangeListener((HasValue.ValueChangeListener & Serializable) event -> {
            AbstractField.ComponentValueChangeEvent e = (AbstractField.ComponentValueChangeEvent) event;
            // Only digits are kept, and nothing happens until exactly 11 digits (CPF) or 14 digits
            // (CNPJ) are present, so "123.456" is ignored silently while the user is still typing.
            String cc = StringUtil.numbersOnly((String) e.getValue());
            
            if (cc.length() != 11 && cc.length() != 14) {
                return;
            }
            if (!ValidationUtil.isValidCnpjAndCpf(cc)) {
                UIUtils.showNotification("CPF-CNPJ Inválido");
                return;
            }
            // The duplicate check is scoped to the current structure; an existing document stops
            // the flow with a notice.
            Cliente existente = clienteService.buscarPeloCnpj(cc, getEstrutura());
            if (existente != null) {
                UIUtils.showNotification("Este documento já está cadastrado na base, você deve pesquisar na tela de filtro de clientes.");
                return;
            }

            // A 14-digit CNPJ starts an asynchronous lookup that replies through one of three
            // listener methods, while the progress dialog stays up. An 11-digit CPF starts a blank
            // Cliente locally at once.
            if (cc.length() == 14) {
                dialogProgressBar.show("Trazendo dados da Receita.");
                clienteService.getFromMailing(getEstrutura(), cc, this::listenerFound, this::listenerNotFound, this::listenerNotExist);
            } else {
                cliente = new Cliente();
                cliente.setCpfCnpj(cc);
                abreCliente();
            }            
            // Runs right after either branch, even while the lookup is still in flight, so the
            // document is locked once it is accepted.
            dadosBasicos.setEnabled(true);
            cpfCnpj.setReadOnly(true);
        });

        Button bGroup = UIUtils.createSmallButton(VaadinIcon.GROUP, "Pessoas do Cliente");
        // The buttons that need a saved client check for an id only when this row is built; the
        // rebuild after the first save makes them usable.
        bGroup.setEnabled(cliente != null && cliente.getId() != null);
        bGroup.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            PessoaView pessoaView = new PessoaView(pessoaService, cliente, clienteService);
            // When the people dialog closes, cliente is reloaded by document and structure, but
            // the form widgets are not rebuilt.
            pessoaView.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) e -> {
                if (e.isOpened() == false) {
                    cliente = clienteService.buscarPeloCnpj(cliente.getCpfCnpj(), cliente.getEstrutura());
                }
            });
        });
        Button bClip = UIUtils.createSmallButton(VaadinIcon.PAPERCLIP, "Anexos do Cliente");
        bClip.setEnabled(hasPermission("CLIENTE_ANEXO_VIEW") && cliente != null && cliente.getId() != null);
        bClip.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> new ClienteAnexoView(cliente, getEu(), clienteAnexoService));
        Button bTask = UIUtils.createSmallButton(VaadinIcon.TASKS, "Criar Atividade para o cliente");

        // Requires a saved client and that souResponsavel accepts this user for commercial
        // activities, with the permission flag passed in as an override.
        bTask.setEnabled(cliente != null && cliente.getId() != null
                && clienteService.souResponsavel(cliente, eu, PedidoTipoEnum.COMERCIAL, hasPermission("ATIVIDADE_CRIAR_MESMO_ENCARTEIRADO"))
        );

        bTask.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The activity view is taken from the Spring context on each click and prefilled with
            // this client's document.
            AtividadeView atividade = context.getBean(AtividadeView.class);
            atividade.create(null, eu, PedidoTipoEnum.COMERCIAL);
            atividade.setCnpj(cliente.getCpfCnpj());
        });

        Button btnTimeline = UIUtils.createSmallButton(VaadinIcon.TIMER, "Timeline do Cliente");
        btnTimeline.setEnabled(cliente != null && cliente.getId() != null && hasPermission("CLIENTE_TIME_LINE"));
        btnTimeline.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Permission is checked again at click time, together with permiteAbrirDadosExtras, so
            // enabling the button alone does not open the timeline.
            if (hasPermission("CLIENTE_TIME_LINE") && clienteService.permiteAbrirDadosExtras(eu, cliente)) {
                ClienteTimeLineView tl = new ClienteTimeLineView(cliente, pedidoService, estruturaUsuarioService, context.getBean(AtividadeView.class));
                tl.createContent();
                tl.getCloseButton().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) given -> tl.close());
            } else {
                UIUtils.showNotification("Você não tem permissão para acessar essa funcionalidade");
            }
        });

        Button btnProdutos = UIUtils.createSmallButton(VaadinIcon.CART, "Produtos do Cliente");
        btnProdutos.setEnabled(cliente != null && cliente.getId() != null && hasPermission("CLIENTE_PRODUTO_VIEW"));
        btnProdutos.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> new ClienteProdutoView(cliente, getEu(), clienteProdutoService));

        Button btnLog = UIUtils.createSmallButton(VaadinIcon.LINES_LIST, "Log de alterações do cliente");
        btnLog.setEnabled(cliente != null && cliente.getId() != null);
        btnLog.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> new ClienteLogView(cliente, clienteLogService));

        Button btnAtividades = UIUtils.createSmallButton(VaadinIcon.ARCHIVE, "Visualizar Atividades do cliente");
        btnAtividades.setEnabled(cliente != null && cliente.getId() != null && hasPermission("ATIVIDADE_VIEW"));
        btnAtividades.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            ClienteAtividadeView cav = new ClienteAtividadeView(cliente, getEu(), pedidoService, context.getBean(AtividadeView.class), estruturaUsuarioService);
            cav.open();
            cav.getCloseButton().addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) given -> cav.close());
        });

        Button bGravacao = UIUtils.createSmallButton(VaadinIcon.MICROPHONE, "(3CX)GRAVAÇÕES DA ATIVIDADE");
        // Visibility and enablement are separate here: the button is hidden for an unsaved client
        // and disabled without the recordings permission.
        bGravacao.setEnabled(hasPermission("TRESCX_GRAVACOES_VIEW"));
        bGravacao.setVisible(cliente != null && cliente.getId() != null);
        bGravacao.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> new TrescxGravacaoView(cliente, trescxChamadaService, audioPlayerView));

        txtCreditos = new TextField("Saldo Créditos");
        txtCreditos.setWidth("150px");
        // Called only after txtCreditos is created, because atualizarSaldo writes into it.
        atualizarSaldo();
        txtCreditos.setReadOnly(true);

        Button btnComprar = UIUtils.createSmallButton("Comprar Créditos");
        btnComprar.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> comprarCreditos());

        HorizontalLayout layE = new HorizontalLayout(cpfCnpj, bGroup, bClip, bTask, btnTimeline, btnProdutos, btnAtividades, bGravacao);
        layE.setAlignItems(FlexComponent.Alignment.END);
        HorizontalLayout layD = new HorizontalLayout(txtCreditos, btnComprar);
        layD.setAlignItems(FlexComponent.Alignment.END);
        HorizontalLayout lay = new HorizontalLayout(layE, layD);
        lay.setWidth("100%");
        lay.setAlignItems(FlexComponent.Alignment.END);
        lay.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);

        return new VerticalContainer(lay, txtNome);
    }

    /**
     * Called from the background lookup. If the dialog is no longer attached, the result is
     * dropped; otherwise the work runs inside UI.access under the session lock. The found client
     * is saved immediately, and the form is rebuilt through the single-argument create, which
     * resets atividadeId to null.
     */
    public void listenerFound(Cliente cliente) {
        if(!getUI().isPresent()) {
            return;
        }
        getUI().get().access((Command & Serializable) () -> {
                dialogProgressBar.close();
                this.cliente = clienteService.salvar(cliente, getEu());
                create(this.cliente);
                povoaContatos();
                // Runs after the rebuild because create() replaces enderecoView with a new
                // instance.
                enderecoView.setEndereco(getEnd(this.cliente));
        });
    }

    public void listenerNotFound(String msg) {
        if(!getUI().isPresent()) {
            return;
        }
        // Keeps the progress dialog open and replaces its text with the message, so the user sees
        // that no data was found.
        getUI().get().access((Command & Serializable) () -> dialogProgressBar.show(msg));
    }

    public void listenerNotExist(String erro) {
        if(!getUI().isPresent()) {
            return;
        }
        // Closes the progress dialog and starts a blank client carrying the typed document as
        // digits only, then opens the data section and shows the error text.
        getUI().get().access((Command & Serializable) () -> {
            dialogProgressBar.close();
            cliente = new Cliente();
            cliente.setCpfCnpj(StringUtil.numbersOnly(cpfCnpj.getValue()));
            abreCliente();
            UIUtils.showNotification(erro);
        });
    }

    /**
     * Each field is prefilled only from a non-null client value. The CPF field allows at most 11
     * characters and is shown only when isVivo() holds. The whole block is visible only for
     * isVivo(), isClaro() or isTim(), yet get() still reads the fields whenever isTelefonia()
     * holds.
     */
    private VerticalLayout getDadosOperadora() {
        // dados operadoras vivo, tim, claro e etc        

        loginContaOnline = new TextField("Login Conta Online");
        if (cliente != null && cliente.getLoginContaOnline() != null) {
            loginContaOnline.setValue(cliente.getLoginContaOnline());
        }
        senhaContaOnline = new TextField("Senha Conta Online");
        if (cliente != null && cliente.getSenhaContaOnline() != null) {
            senhaContaOnline.setValue(cliente.getSenhaContaOnline());
        }
        cpfContaOnline = new TextField("CPF Conta Online");
        cpfContaOnline.setMaxLength(11);
        cpfContaOnline.setVisible(isVivo());
        if (cliente != null && cliente.getCpfContaOnline() != null) {
            cpfContaOnline.setValue(cliente.getCpfContaOnline());
        }

        loginGestor = new TextField("Login Gestor Online");
        if (cliente != null && cliente.getLoginGestor() != null) {
            loginGestor.setValue(cliente.getLoginGestor());
        }
        senhaGestor = new TextField("Senha Gestor Online");
        if (cliente != null && cliente.getSenhaGestor() != null) {
            senhaGestor.setValue(cliente.getSenhaGestor());
        }

        VerticalLayout containerDO = new VerticalLayout();
        UIUtils.setBorder(BorderStyle.GROOVE, containerDO);
        containerDO.add(new Hr());
        containerDO.add(UIUtils.createHeader("Dados Acesso Operadora"));
        containerDO.add(new HorizontalContainer(loginGestor, senhaGestor, loginContaOnline, senhaContaOnline, cpfContaOnline));
        containerDO.setVisible(isVivo() || isClaro() || isTim());
        return containerDO;
    }
    
    /**
     * Replaces cliente with the one handed back by the WhatsApp sub-form and reloads the contacts,
     * with both done inside UI.access.
     */
    public void listenerPovoaContatos(Cliente cliente) {
        if(!getUI().isPresent()) {
            return;
        }
        getUI().get().access((Command & Serializable) () -> {
            this.cliente = cliente;
            povoaContatos();
        });
    }

    private void povoaContatos() {
        // Resetting the pending state first turns any reply still in flight from an earlier call
        // into a stale reply that listenerContatos will ignore.
        containerContatos.removeAll();
        aguardarContatos = false;
        contatosPendentes = null;
        if(cliente == null) {
            containerContatos.add(clienteContatoComp.create(eu, cliente, atividadeId));
            return;
        }
        
        // A client with a non-null but empty contact set gets the editable contact component
        // directly. Otherwise a placeholder is shown and temWhats checks the contacts
        // asynchronously, with saving blocked until the reply arrives.
        if(cliente.getClienteContato() != null && cliente.getClienteContato().isEmpty()) {
            containerContatos.add(clienteContatoComp.create(eu, cliente, atividadeId));

        } else {
            Div div = new Div();
            div.getElement().setProperty("innerHTML", "<span>"
                    + "Conectando com a meta para verificar se os numeros tem whats...<BR>"
                    + "Este processo pode demorar um pouco dependendo do volume de números, por favor aguarde."
                    + "</span>");
            containerContatos.add(UIUtils.createHeader("Contatos do cliente"));
            containerContatos.add(div);
            // The set is recorded before temWhats is called, so the reply can be matched to this
            // request by reference.
            contatosPendentes = cliente.getClienteContato();
            telefoneService.temWhats(cliente.getClienteContato(), this::listenerContatos);
            aguardarContatos = true;
        }
    }
    
    /**
     * Accepts only the reply for the current request. It then stores the returned contacts on the
     * client, shows the contact component, and saves the client, so that cliente becomes the saved
     * entity.
     */
    public void listenerContatos(Set<ClienteContato> contatos) {
        if (!getUI().isPresent()) {
            return;
        }
        getUI().get().access((Command & Serializable) () -> {
            if (contatos != contatosPendentes) {
                return;
            }
            aguardarContatos = false;
            containerContatos.removeAll();
            cliente.setClienteContato(contatos);
            containerContatos.add(clienteContatoComp.create(eu, cliente, atividadeId));
            cliente = clienteService.salvar(cliente, eu);
        });
    }
}
