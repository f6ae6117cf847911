/*
 * Shows a dialog for handing an open WhatsApp conversation to another attendant, either one picked
 * from a grid of users with an active session or one drawn at random from a chosen sector. create
 * builds the whole layout for one conversation, opens it and fills the grid through povoa, which
 * the search button also calls with the current team and name filters. The transfer button
 * resolves the target user, refuses the current attendant and asks for confirmation. On
 * confirmation it reopens the conversation for the target, sends and records a notice message,
 * alerts the target and reassigns any linked order.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.dto.EstruturaUsuarioSimplifyDTO;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.notificacoes.service.NotificacoesService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendente;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSetores;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendenteService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppControleService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSetoresService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.RandomUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype, so each view that injects it owns one dialog instance.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class WhatsAppTransfDialog extends Dialog implements SecurityContext {
  private static final long serialVersionUID = 1L;

  @Autowired
  private WhatsAppAtendimentoService whatsAppAtendimentoService;
  @Autowired
  private WhatsAppAtendenteService whatsAppAtendenteService;
  @Autowired
  private WhatsAppSendService send;
  @Autowired
  private WhatsAppControleService whatsAppControleService;
  @Autowired
  private NotificacoesService notificacoesService;
  @Autowired
  private EquipeService equipeService;
  /**
   * Used both to list the online users shown in the grid and to load the full user entity for the
   * selected row.
   */
  @Autowired
  private EstruturaUsuarioService eus;
  @Autowired
  private PedidoService pedidoService;
  @Autowired
  private WhatsAppSetoresService whatsAppSetoresService;

  /**
   * Its selection decides the target, and a selected row takes priority over the sector combo.
   */
  private Grid<EstruturaUsuarioSimplifyDTO> grid;
  private ComboBox<Equipe> cbEquipe;
  private ComboBox<WhatsAppSetores> cbSetores;
  private TextField txtNome;

  @Override
  protected void onDetach(DetachEvent detachEvent) {
    super.onDetach(detachEvent);
  }

  /**
   * The same prototype instance can be reused for several conversations, so every call rebuilds
   * all components and the listeners capture this call's wa.
   */
  public void create(final WhatsAppAtendimento wa) {
    // Clears components from an earlier create call so the layout is not added twice.
    removeAll();
    setWidth("600px");

    VerticalContainer main = new VerticalContainer();
    main.setWidthFull();
    main.setHeightFull();

    main.add(new com.vaadin.flow.component.Component[] { UIUtils.createHeader("USUÁRIOS ONLINE") });

    // Teams and sectors are both limited to the estrutura returned by the security context.
    cbEquipe = new ComboBox<>("Equipe", equipeService.getEquipes(getEstrutura()));
    cbEquipe.setItemLabelGenerator(Equipe::getNome);
    cbEquipe.setWidth("200px");

    txtNome = new TextField("Nome ou Login");

    cbSetores = new ComboBox<>("Transferir para Setor", whatsAppSetoresService.getByEstrutura(getEstrutura()));
    cbSetores.setItemLabelGenerator(WhatsAppSetores::getNome);

    grid = new Grid<>(EstruturaUsuarioSimplifyDTO.class);
    // An empty call drops the columns generated from the bean's properties, leaving only the three
    // rendered columns added below.
    grid.setColumns();

    // The intersection cast makes the lambda serializable, so the renderer can be stored with the
    // session; every listener below uses the same pattern.
    grid.addColumn(new ComponentRenderer<Span, EstruturaUsuarioSimplifyDTO>((Serializable & SerializableFunction<EstruturaUsuarioSimplifyDTO, Span>) p -> UIUtils.createBreakWrapSpan(p.getNome()))).setHeader("Nome").setFlexGrow(0).setWidth("200px");
    grid.addColumn(new ComponentRenderer<Span, EstruturaUsuarioSimplifyDTO>((Serializable & SerializableFunction<EstruturaUsuarioSimplifyDTO, Span>) p -> UIUtils.createBreakWrapSpan(p.getLogin()))).setHeader("Login").setFlexGrow(0).setWidth("200px");
    grid.addColumn(new ComponentRenderer<Span, EstruturaUsuarioSimplifyDTO>((Serializable & SerializableFunction<EstruturaUsuarioSimplifyDTO, Span>) p -> UIUtils.createBreakWrapSpan(p.getEquipeNome()))).setHeader("Equipe").setFlexGrow(0).setWidth("200px");

    Button bPesq = UIUtils.createSmallButton(VaadinIcon.SEARCH, "Pesquisar");
    bPesq.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) e -> povoa());

    Button bTransf = UIUtils.createSmallButton("Transferir");
    bTransf.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
      // Stops only when there is neither a selected row nor a sector; having either one is enough
      // to continue.
      if (grid.getSelectedItems().size() <= 0 && cbSetores.getValue() == null) {
        UIUtils.showNotification("Selecione um atendente ou um setor para transferir a conversa");
        return;
      }

      EstruturaUsuario euTransf;

      // The sector is used only when no row is selected, so a selected row wins even if a sector
      // is also chosen.
      if (cbSetores.getValue() != null && grid.getSelectedItems().size() <= 0) {
        List<WhatsAppAtendente> atendentes = whatsAppAtendenteService.getBySetor(getEstrutura(), cbSetores.getValue());
        if (atendentes.size() <= 0) {
          UIUtils.showNotification("Não há atendentes ativos para esse setor");
          return;
        }
        // Only a sector was chosen: pick one of its attendants at random
        WhatsAppAtendente whatsAppAtendente = atendentes.get(RandomUtil.getRandom(0, atendentes.size() - 1));
        euTransf = whatsAppAtendente.getEstruturaUsuario();
      } else {
        // Only the first selected item is used, and its id is used to load the full
        // EstruturaUsuario that the services below need.
        euTransf = eus.getById(grid.getSelectedItems().iterator().next().getId());
      }

      // Ids are compared rather than objects, so a transfer to the user who already holds the
      // conversation is refused.
      if (euTransf.getId().equals(wa.getAtendente().getId())) {
        UIUtils.showNotification("Este atendimento já está com essea atendente");
        return;
      }

      // Nothing changes until the user confirms; euTransf is captured by the confirm listener.
      ConfirmationDialog cd = new ConfirmationDialog("Transferencia", "Confirma transferencia para atendente " + euTransf.getUsuario().getNome() + "?");
      cd.getCancel().addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) cancel -> cd.close());
      cd.getConfirm().addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) conf -> {
        WhatsApp w = wa.getWhatsapp();
        // The conversation is reopened for the new attendant before the notice message is sent, so
        // the message goes out with euTransf already attached.
        whatsAppAtendimentoService.reabrir(w, wa, euTransf);
        UIUtils.showNotification("Transferido com sucesso!");
        WhatsAppMensagem m = send.sendMessageText(wa, euTransf, "Você foi transferido para atendente " + euTransf.getUsuario().getNome());
        // Records the sent message together with the status the send call returned.
        whatsAppControleService.gravarNova(m, m.getStatus());
        notificacoesService.notify(euTransf, "Você recebeu um atendimento", "Cliente " + w.getNome() + " " + wa.getUltimaMensagem(), true, false, "kanban");
        // An order linked to the conversation follows the conversation: its owner becomes the new
        // attendant, and it is saved with a note naming the new login and the current user as
        // author.
        if (wa.getPedido() != null) {
          wa.getPedido().setEstruturaUsuario(euTransf);
          pedidoService.salvar(wa.getPedido(), "Transferido para " + euTransf.getUsuario().getLogin(), getEu(), true);
        }
        // Closes the confirmation first and then this dialog.
        cd.close();
        close();
      });
    });

    Button btnClose = UIUtils.createSmallButton("Fechar");
    btnClose.addClickListener((Serializable & ComponentEventListener<ClickEvent<Button>>) e -> close());

    main.add(new com.vaadin.flow.component.Component[] { new HorizontalContainer(cbEquipe, txtNome, bPesq), cbSetores, grid, new FooterContainer(btnClose, bTransf) });

    add(new com.vaadin.flow.component.Component[] { main });
    open();

    // Runs after open so the grid starts filled, with no team selected and an empty name.
    povoa();
  }

  private void povoa() {
    // The current combo value, which may be null, and the text field value act as filters for the
    // users with an active session.
    grid.setItems(this.eus.getSessaoAtiva(getEstrutura(), cbEquipe.getValue(), txtNome.getValue()));
  }

}
