/*
 * Builds a chat panel for one WhatsAppAtendimento: create assembles a toolbar, a scrolling message
 * list and, for open conversations, a footer for text, files, emojis, ready answers and recorded
 * audio. Messages are rebuilt by povoa, which runs from create, the refresh button and any
 * BroadcasterWhats notification whose atendimento id matches wa. Every send goes through
 * WhatsAppSendService with listenerMessageSender as callback, which broadcasts wa so each attached
 * panel for that conversation reloads. Page scripts call back into dropFile, pastFile, audioReturn
 * and errorReturn. create must set wa before any broadcast or client callback arrives, because all
 * of them read it.
 */
package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.EmojiView;
import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.broadcast.service.BroadcasterWhats;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormView;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.util.BorderStyle;
import br.com.quabedex.app.features.naoperturbe.service.NaoPerturbeService;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoLogService;
import br.com.quabedex.app.features.pedido.service.PedidoMovimentacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.view.PedidoMovimentacaoView;
import br.com.quabedex.app.features.shared.service.TranscricaoAudioService;
import br.com.quabedex.app.features.storage.StorageUtil;
import br.com.quabedex.app.features.trescx.service.TrescxChamadaService;
import br.com.quabedex.app.features.whatsapp.model.WhatsApp;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppStatusEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppBloqueioService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppCheckMessage;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppControleService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppMensagemService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppRespostaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppSendService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dependency.JavaScript;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.shared.Registration;
import com.vdurmont.emoji.EmojiParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.vaadin.lineawesome.LineAwesomeIcon;

/**
 * Prototype bean: each holder (screen view or dialog) owns one. The page scripts must define
 * init, startRecord, stopRecord and cancelRecord, which are called through executeJs.
 * SecurityContext supplies getEstrutura, getEu, getUsuario and hasPermission.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@JavaScript.Container({
    @JavaScript("./src/audio.js"),
    @JavaScript("./src/whatsappview.js"), 
    @JavaScript("https://cdn.jsdelivr.net/npm/opus-media-recorder@latest/OpusMediaRecorder.umd.js"),
    @JavaScript("https://cdn.jsdelivr.net/npm/opus-media-recorder@latest/encoderWorker.umd.js")
})
public class WhatsAppConversaView extends VerticalContainer implements SecurityContext {

  private static final long serialVersionUID = 1L;

  @Autowired
  private NaoPerturbeService naoPerturbeService;

  @Autowired
  private TrescxChamadaService trescxChamadaService;

  @Autowired
  private WhatsAppService whatsAppService;

  @Autowired
  private WhatsAppMensagemService whatsAppMensagemService;

  // Every outgoing text, file and audio message is handed to this service with
  // listenerMessageSender as the completion callback.
  @Autowired
  private WhatsAppSendService send;

  // Set to false on attach and true on detach; this class only writes the flag and never reads it.
  @Autowired
  private WhatsAppCheckMessage whatsAppCheckMessage;

  @Autowired
  private WhatsAppTransfDialog whatsAppTransfDialog;

  @Autowired
  private ClienteFormView clienteFormView;

  @Autowired
  private ClienteService clienteService;

  @Autowired
  private WhatsAppAtendimentoService whatsAppAtendimentoService;

  @Autowired
  private PedidoMovimentacaoService pedidoMovimentacaoService;

  @Autowired
  private PedidoLogService pedidoLogService;

  @Autowired
  private WhatsAppControleService whatsAppControleService;

  @Autowired
  private WhatsAppAtendimentoDialog whatsAppAtendimentoDialog;

  @Autowired
  private WhatsAppBloqueioService whatsAppBloqueioService;

  @Autowired
  private PedidoService pedidoService;

  @Autowired
  private WhatsAppRespostaService whatsAppRespostaService;

  @Autowired
  private TranscricaoAudioService transcricaoAudioService;

  // Assigned only by create; every button handler, option and client callback reads it.
  private WhatsAppAtendimento wa;
  private TextArea txtMensagem;
  private Button btnSend;
  private Button btnEmoji;
  private Button btnFile;
  private Button btnLoad;
  private Button btn3cx;
  // These hold the dialog listener registrations made in create and getRodape, so clear can remove
  // them before a rebuild and on detach.
  private Registration respListener;
  private Registration fileListener;
  // Boxed, so it is null until the first create, which resets it to false. Transfer, close, CNPJ
  // change and mark-as-unread set it to true for the holder to read through getNeedRefresh.
  private Boolean needRefresh;
  // True between a start and a stop or cancel of recording; the audio button decides which of the
  // two actions to take from it.
  private boolean gravando;
  private Icon redMic;
  private Icon normalMic;
  private VerticalContainer messageContainer;
  // Computed once per create from WhatsAppBloqueioService; it makes the text area read-only and
  // turns the footer into a notice.
  private boolean isBloqueado;
  private WhatsAppRespostaDialog whatsAppRespostaDialog;
  // The random suffix gives each panel its own DOM id, so scrollToBottom reaches this container
  // even with several panels on the page.
  private final String messageContainerId = "messageContainer" + HashUtil.getUUI();
  private EmojiView emojiView;
  private final Button btnExit = UIUtils.createSmallButton(VaadinIcon.CLOSE, "Fechar tela do atendimento");

  // filas supplies the destinations offered by moveEtapa and, when null or empty, hides the move
  // button; listener is told about each completed move.
  private List<KanbanPedidos> filas;
  private Consumer<Map<WhatsAppAtendimento, PedidoEtapa>> listener;
  private Registration broadcasterRegistration;

  @Override
  protected void onAttach(AttachEvent attachEvent) {
    super.onAttach(attachEvent);
    whatsAppCheckMessage.setDetachWa(false);
    // Each broadcast carries an atendimento, and only one with the same id as wa reloads this
    // panel. The reload runs inside ui.access because the broadcast can come from a different UI's
    // request. The (Command & Serializable) casts used throughout make the lambdas serializable
    // along with the session.
    broadcasterRegistration = BroadcasterWhats.register(atendimento -> {
      if (atendimento.getId().equals(wa.getId())) {
        getUI().ifPresent(ui -> ui.access((Command & Serializable) () -> {
          povoa();
        }));
      }
    });
  }

  @Override
  protected void onDetach(DetachEvent detachEvent) {
    // Listener registrations go first. Nulling the broadcaster registration lets the next attach
    // register a fresh one without removing it twice.
    clear();
    if (broadcasterRegistration != null) {
      broadcasterRegistration.remove();
      broadcasterRegistration = null;
    }
    super.onDetach(detachEvent);
    whatsAppCheckMessage.setDetachWa(true);
  }

  private void clear() {
    if (respListener != null) {
      respListener.remove();
    }
    if (fileListener != null) {
      fileListener.remove();
    }
  }

  // The view adds no listener to this button; the holder wires its own close behaviour.
  public Button getBtnExit() {
    return btnExit;
  }

  public Boolean getNeedRefresh() {
    return needRefresh;
  }

  // Without queues or a listener, the move button stays hidden and no move is reported.
  public VerticalContainer create(WhatsAppAtendimento wa) {
    return create(wa, null, null);
  }

  public VerticalContainer create(WhatsAppAtendimento wa, List<KanbanPedidos> filas, Consumer<Map<WhatsAppAtendimento, PedidoEtapa>> listener) {

    this.setHeightFull();
    this.listener = listener;
    this.filas = filas;
    // create can be called again on the same bean (the block option calls it). Clearing and
    // removing everything first keeps the listeners and components from the previous call from
    // stacking up. The broadcaster registration belongs to the attach, so only detach removes it.
    clear();
    removeAll();
    // Fresh emoji button and dialog, so their listeners from an earlier call do not pile up.
    btnEmoji = UIUtils.createIconButton(LineAwesomeIcon.SMILE, "Emojis");
    emojiView = new EmojiView();

    // Blocking is looked up by the parameter's WhatsApp number before wa is assigned. Rerunning
    // create after a block recomputes it.
    isBloqueado = whatsAppBloqueioService.isBloqueado(getEstrutura(), wa.getWhatsapp().getNumero());
    messageContainer = new VerticalContainer();
    messageContainer.setPadding(true);
    messageContainer.setSpacing(true);
    messageContainer.setId(messageContainerId);
    messageContainer.getStyle().set("overflow-y", "auto");
    messageContainer.setWidthFull();
    messageContainer.setHeightFull();
    messageContainer.getStyle().set("background-image", "url('images/fundo-whats-light-1920.png')");

    redMic = VaadinIcon.MICROPHONE.create();
    redMic.setColor(Color.RED.getValue());
    normalMic = VaadinIcon.MICROPHONE.create();

    gravando = false;
    needRefresh = false;
    this.wa = wa;
    // Made visible when a text send starts or the file dialog opens. listenerMessageSender or the
    // closing of the file dialog hides it again.
    btnLoad = UIUtils.createButton("Carregando", VaadinIcon.CLOCK);
    btnLoad.setVisible(false);
    txtMensagem = new TextArea();
    txtMensagem.setReadOnly(wa.isFechado() || isBloqueado);
    txtMensagem.setHeight("80px");
    txtMensagem.setWidth("100%");
    txtMensagem.setId("txtMensagem");
    UIUtils.setBorder(BorderStyle.DOTTED, "1px", txtMensagem);
    // Hands the page script this view's element and the text area. Through this element the script
    // can call the @ClientCallable methods below.
    UI.getCurrent().getPage().executeJs("init($0,$1)", this, txtMensagem);
    try {
      // Control records for this atendimento are deleted each time it is opened. A failure is only
      // reported, so the panel still builds.
      whatsAppControleService.deleteByAtendimento(wa);
    } catch (Exception e) {
      UIUtils.showNotification("Erro, favor enviar ao suporte: " + e.getMessage());
    }

    //Botoes
    Button btnTransf = UIUtils.createSmallButton(VaadinIcon.USER, "Transferir Atendimento");
    btnTransf.setEnabled(!wa.isFechado());
    btnTransf.addClickListener((ComponentEventListener & Serializable) e -> {
      // needRefresh becomes true as soon as the transfer dialog opens, whether or not a transfer
      // is then confirmed.
      whatsAppTransfDialog.create(wa);
      needRefresh = true;
    });
    Button btnCli = UIUtils.createSmallButton(VaadinIcon.USERS, "Abrir cadastro do cliente");
    // The client-record button exists only when the atendimento carries a CNPJ, because the lookup
    // is done by that value.
    btnCli.setVisible(wa.getCnpj() != null);
    btnCli.addClickListener((ComponentEventListener & Serializable) e -> {
      clienteFormView.create(clienteService.buscarPeloCnpj(wa.getCnpj(), getEstrutura()));
    });
    Button btnRecords = UIUtils.createSmallButton(VaadinIcon.RECORDS, "Movimentações da atividade");
    btnRecords.addClickListener((ComponentEventListener & Serializable) e -> {
      new PedidoMovimentacaoView(wa.getPedido(), pedidoMovimentacaoService, pedidoLogService, pedidoService);
    });
    Button btnRefresh = UIUtils.createSmallButton(VaadinIcon.REFRESH, "Recarregar mensagens");
    btnRefresh.setEnabled(!wa.isFechado());
    btnRefresh.addClickListener((ComponentEventListener & Serializable) e -> {
      povoa();
    });

    Image anchorTel = new Image("images/phone16.png", "3CX");
    btn3cx = UIUtils.createSmallButton("", "Ligar via 3CX");
    btn3cx.setIcon(anchorTel);
    btn3cx.setEnabled(getUsuario().getRamal() != null);
    btn3cx.addClickListener((ComponentEventListener & Serializable) e -> {
      // The normalized number is used for both the do-not-disturb check and the recorded call, so
      // both see the same format.
      String numero = TelefoneUtil.normalize(wa.getWhatsapp().getNumero());
      if (naoPerturbeService.isNaoPerturbe(numero)) {
        InformationDialog.show("Não Perturbe", "Este número está na base de NÃO PERTURBE, impossível continuar com a ligação.");
        return;
      }
      // The ramal is checked again at click time, even though the button's enabled state was
      // already derived from it during create.
      if (getUsuario().getRamal() == null) {
        UIUtils.showNotification("Ramal 3CX não definido no cadastro do Usuário");
        return;
      }
      // The fixed window name makes repeated clicks reuse the same popup rather than open new
      // ones.
      UI.getCurrent().getPage().executeJs("window.open('https://pbx.example/webclient/#/people?phone=" + numero + "','3cxWindow','width=500,height=500')");
      // The call is recorded only after the popup is requested. This needs wa's pedido to have a
      // cliente, whose CPF/CNPJ is stored with the pedido id.
      trescxChamadaService.gravarChamada3cx(getEu(), numero, wa.getPedido().getCliente().getCpfCnpj(), wa.getPedido().getId());
    });

    whatsAppRespostaDialog = new WhatsAppRespostaDialog(whatsAppRespostaService);
    // When the ready-answer dialog closes with a message, emoji aliases such as ":smile:" become
    // Unicode characters. The result replaces the text area's content rather than being appended.
    respListener = whatsAppRespostaDialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) close -> {
      if (!close.isOpened()) {

        String msg = whatsAppRespostaDialog.getMensagem();
        if (msg != null) {
          //converter para unicode
          msg = EmojiParser.parseToUnicode(msg);
          txtMensagem.setValue(msg);
        }
      }
    });

    Button btnGoBottom = UIUtils.createSmallButton(LineAwesomeIcon.ARROW_CIRCLE_DOWN_SOLID, "Ir ao final da conversa");
    btnGoBottom.addClickListener((ComponentEventListener & Serializable) e -> {
      goBootom();
    });

    Button bMove = UIUtils.createSmallButton(VaadinIcon.ARROW_FORWARD, "Mover a atividade");
    bMove.setVisible(filas != null && !filas.isEmpty());
    // The move button needs non-empty queues to be visible and the KANBAN_ETAPA_CHANGE permission
    // to be enabled.
    bMove.setEnabled(hasPermission("KANBAN_ETAPA_CHANGE"));
    bMove.addClickListener((ComponentEventListener & Serializable) e -> {
      moveEtapa(wa.getPedido());
    });

    ComboBox<String> cbOpcoes = new ComboBox<>();
    cbOpcoes.setPlaceholder("Outras opcoes");
    cbOpcoes.addClassName("whats_view");
    cbOpcoes.setItems("Fechar Atendimento", "Marcar como Nao Lida", "Criar Atividade", "Criar Anotacao", "Alterar Cnpj", "Bloquear Numero",  "Conversas Anteriores");
    // Resetting to "" lets the same option be picked again. The reset fires a second change event
    // with "", which doOptions ignores through its empty check.
    cbOpcoes.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
      doOptions((String) e.getValue());
      cbOpcoes.setValue("");
    });
    HorizontalContainer containerButtons = new HorizontalContainer(btnRefresh, btnCli, btnTransf, btnRecords, btn3cx, bMove, btnGoBottom, cbOpcoes, btnExit);
    add(containerButtons);
    // The title is the number, a space, the name (or "" when null), a space and the etapa name. A
    // null name therefore leaves two spaces before the etapa.
    String titulo = wa.getWhatsapp().getNumero() + " " + (wa.getWhatsapp().getNome() == null ? "" : wa.getWhatsapp().getNome());
    titulo += " " + wa.getEtapa().name();
    H5 header = UIUtils.createHeader(titulo);
    add(header);
    add(messageContainer);
    // Closed conversations get no footer, so they show history only.
    if (!wa.isFechado()) {
      add(getRodape());
    }
    povoa();
    UIUtils.setColor(Color.WHITE, messageContainer);
    return this;
  }

  // Rebuilds the whole list on every call, in the order the service returns. A message whose view
  // fails to build is replaced by a placeholder, so one bad message does not stop the rest. It
  // then scrolls to the newest message.
  private void povoa() {
    messageContainer.removeAll();
    for (WhatsAppMensagem m : whatsAppMensagemService.getByAtendimentoNoOrder(wa)) {
      try {
        messageContainer.add(new WhatsMsgView(m, transcricaoAudioService));
      } catch (Exception e) {
        messageContainer.add(new Span("Uma mensagem nao pode ser carregada"));
      }
    }
    goBootom();
  }

  private void goBootom() {
    UIUtils.scrollToBottom(messageContainerId);
  }

  // Builds the input row. For a blocked number it returns only a notice, and the answer, audio,
  // emoji, file and send controls are not built.
  private FooterContainer getRodape() {
    FooterContainer footer = new FooterContainer();
    UIUtils.setBackgroundColor(Color.WHITE, footer);
    footer.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
    footer.setNoWrap();
    if (isBloqueado) {
      footer.add(new Span("Número destino Bloqueado"));
      return footer;
    }
    Button btnResp = UIUtils.createSmallButton(VaadinIcon.FONT, "Respostas Prontas");
    btnResp.addClickListener((ComponentEventListener & Serializable) e -> {
      if (wa == null) {
        return;
      }
      whatsAppRespostaDialog.show();
    });

    Icon cancel = VaadinIcon.TRASH.create();
    cancel.setColor(Color.RED.getValue());
    Button btnAudioCancel = UIUtils.createSmallButton(cancel, "Cancelar audio");
    btnAudioCancel.setVisible(false);

    Button btnAudio = UIUtils.createSmallButton(normalMic, "Gravar audio");
    // The first click starts recording and disables typing and sending, so a text send cannot
    // interleave with the recording. The second click stops it and re-enables them. The flag flips
    // after either branch.
    btnAudio.addClickListener((ComponentEventListener & Serializable) e -> {
      if (gravando) {
        btnAudio.setIcon(normalMic);
        UIUtils.setTooltip("Gravar audio", btnAudio);
        UI.getCurrent().getPage().executeJs("stopRecord()");
        btnAudioCancel.setVisible(false);
        txtMensagem.setEnabled(true);
        btnSend.setEnabled(true);
      } else {
        btnAudio.setIcon(redMic);
        UIUtils.setTooltip("Enviar gravação", btnAudio);
        UI.getCurrent().getPage().executeJs("startRecord($0)", this);
        btnAudioCancel.setVisible(true);
        txtMensagem.setEnabled(false);
        btnSend.setEnabled(false);
      }
      gravando = !gravando;
    });
    // Cancel resets the same state as a stop but asks the script to cancel, so no recording is
    // sent.
    btnAudioCancel.addClickListener((ComponentEventListener & Serializable) e -> {
      gravando = false;
      btnAudio.setIcon(normalMic);
      UIUtils.setTooltip("Gravar audio", btnAudio);
      btnAudioCancel.setVisible(false);
      txtMensagem.setEnabled(true);
      btnSend.setEnabled(true);
      UI.getCurrent().getPage().executeJs("cancelRecord()");
    });

    // Returns focus to the text area whenever the emoji dialog closes.
    emojiView.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) e -> {
      if (!e.isOpened()) {
        txtMensagem.focus();
      }
    });
    emojiView.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) e -> {
      if (!e.isOpened()) {
        txtMensagem.focus();
      }
    });
    btnEmoji.addClickListener((ComponentEventListener & Serializable) e -> {
      // Each emoji picked in the dialog is delivered to listenerEmoji.
      emojiView.show(this::listenerEmoji);
    });
    WhatsAppFileDialog whatsAppFileDialog = new WhatsAppFileDialog();
    btnFile = UIUtils.createSmallButton(VaadinIcon.PAPERCLIP, "Enviar arquivos");
    btnFile.addClickListener((ComponentEventListener & Serializable) e -> {
      btnLoad.setVisible(true);
      whatsAppFileDialog.show();
    });
    // On close the file is sent only when both the bytes and the name are present. The dialog is
    // then cleared, so its next opening starts empty.
    fileListener = whatsAppFileDialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) cl -> {
      if (!cl.isOpened()) {
        btnLoad.setVisible(false);
        if (whatsAppFileDialog.getFile() != null && whatsAppFileDialog.getFileName() != null) {
          send.sendMessageFile(wa, this.getEu(), whatsAppFileDialog.getFile(), whatsAppFileDialog.getFileName(), this::listenerMessageSender);
        }
        whatsAppFileDialog.clear();
      }
    });
    btnSend = UIUtils.createSmallButton(VaadinIcon.ARROW_CIRCLE_RIGHT, "Enviar Mensagem");
    // A null or empty text is ignored. The field is cleared as soon as the text is handed to the
    // service, not when the send completes.
    btnSend.addClickListener((ComponentEventListener & Serializable) e -> {
      if (wa == null || txtMensagem.getValue() == null || txtMensagem.getValue().isEmpty()) {
        return;
      }
      btnLoad.setVisible(true);
      send.sendMessageText(wa, this.getEu(), txtMensagem.getValue(), this::listenerMessageSender);
      txtMensagem.setValue("");
    });
    footer.add(btnEmoji, btnFile, btnResp, txtMensagem, btnSend, btnAudioCancel, btnAudio);
    return footer;
  }

  // Runs under ui.access because it is called back from the emoji dialog. The emoji's text is
  // appended to the end of the current text, whatever the caret position, and focus returns to the
  // field.
  public void listenerEmoji(Button emoji) {
    getUI().get().access((Command & Serializable) () -> {
      if (emoji == null) {
        UIUtils.showWarning("Selecione um Emoji");
        return;
      }
      txtMensagem.setValue(txtMensagem.getValue() + emoji.getText());
      txtMensagem.focus();
    });
  }

  // The browser delivers the file as a data URL. Only the second comma-separated part is
  // Base64-decoded, and only after the user confirms the dialog.
  @ClientCallable
  public void dropFile(String base64, String filename) {
    ConfirmationDialog cd = new ConfirmationDialog("Enviar arquivo", "Confirma o envio do arquivo " + filename + "?");
    cd.getCancel().addClickListener((ComponentEventListener & Serializable) cancel -> {
      cd.close();
    });
    cd.getConfirm().addClickListener((ComponentEventListener & Serializable) conf -> {
      byte[] bytes = Base64.decodeBase64(base64.split(",")[1]);
      send.sendMessageFile(wa, getEu(), bytes, filename, this::listenerMessageSender);
      cd.close();
    });
  }

  // Accepts only image data URLs with a comma; anything else returns silently. The image is always
  // sent under the name "image.png", whatever type the data URL declares. Any failure while
  // building the preview is shown as a notification.
  @ClientCallable
  public void pastFile(String base64) {
    try {
      //base64 = data:image/png;base64,xxxxxxxxxxxx
      if (!base64.contains(",") || !base64.contains("data:image")) {
        return;
      }
      Dialog d = new Dialog();
      Button btnS = UIUtils.createSmallButton("Enviar");
      btnS.addClickListener((ComponentEventListener & Serializable) e -> {
        byte[] bytes = Base64.decodeBase64(base64.split(",")[1]);
        send.sendMessageFile(wa, getEu(), bytes, "image.png", this::listenerMessageSender);
        d.close();
      });
      Button btnC = UIUtils.createSmallButton("Cancelar");
      btnC.addClickListener((ComponentEventListener & Serializable) e -> {
        d.close();
      });

      Div div = new Div();
      // escapa o valor vindo do cliente antes de montar o HTML
      String src = base64.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;");
      div.getElement().setProperty("innerHTML", "<img src='" + src + "'>");
      div.setWidthFull();
      div.setHeightFull();
      UIUtils.setBorder(BorderStyle.DASHED, div);
      VerticalLayout lay = new VerticalLayout();
      lay.add(UIUtils.createHeader("Visualização da imagem"));
      lay.add(div);
      lay.add(new FooterContainer(btnC, btnS));
      d.add(lay);
      d.open();
    } catch (Exception e) {
      UIUtils.showNotification(e.getMessage());
    }
  }

  @ClientCallable
  public void errorReturn(String erro) {
    // Any error text containing "Permission denied" is shown as a microphone-authorization
    // message; any other text is shown as received.
    if (erro.contains("Permission denied")) {
      UIUtils.showNotification("Você precisa autorizar o uso do microfone.");
    } else {
      UIUtils.showNotification(erro);
    }
  }

  // The data-URL prefix is stripped when present and the rest decoded. The bytes are uploaded
  // under a random name ending in ".mp3" with content type "audio/ogg", and the returned URL is
  // sent as an audio message. Any failure, upload included, appears as an error notification.
  @ClientCallable
  public void audioReturn(String audiobase64) {
    try {
      if (audiobase64.contains(",")) {
        audiobase64 = audiobase64.split(",")[1];
      }
      byte[] bytes = Base64.decodeBase64(audiobase64);

      String url = StorageUtil.uploadObjectByteArray(HashUtil.getUUI() + ".mp3", "audio/ogg", bytes);
      send.sendMessageAudio(wa, getEu(), url, this::listenerMessageSender);
    } catch (Exception e) {
      UIUtils.showError("Erro no retorno do audio " + e.getMessage());
    }

  }

  // May be called after the panel is gone, so it returns when no UI is attached. Broadcasting wa
  // makes every attached panel with the same atendimento id reload, this one included, through the
  // listener registered in onAttach.
  private void listenerMessageSender(WhatsAppMensagem m) {
    if (!getUI().isPresent()) {
      return;
    }
    getUI().get().access((Command & Serializable) () -> {
      btnLoad.setVisible(false);
      if (wa != null) {
        BroadcasterWhats.broadcast(wa);
      }
    });
  }

  // Opens a form whose type defaults to COMERCIAL and whose CPF-CNPJ is prefilled from wa. On
  // creation it validates the document, gets or creates the client and links the new pedido to the
  // current pedido's number as its origin. The dialog closes only after a successful save.
  private void criarNovaAtividade() {
    Dialog d = new Dialog();
    VerticalContainer v = new VerticalContainer();
    RadioButtonGroup<PedidoTipoEnum> rbTipo = new RadioButtonGroup<>();
    rbTipo.setItems(PedidoTipoEnum.values());
    rbTipo.setValue(PedidoTipoEnum.COMERCIAL);
    rbTipo.setItemLabelGenerator(Enum::name);
    TextArea ta = new TextArea("Informações");
    TextField txtCnpj = new TextField("CPF-CNPJ");
    if (wa.getCnpj() != null && !wa.getCnpj().isEmpty()) {
      txtCnpj.setValue(wa.getCnpj());
    }

    Button bFechar = UIUtils.createSmallButton("Fechar");
    bFechar.addClickListener((ComponentEventListener & Serializable) e -> {
      d.close();
    });
    Button bCriar = UIUtils.createSmallButton("Criar Atividade");
    bCriar.addClickListener((ComponentEventListener & Serializable) e -> {

      if (!ValidationUtil.isValidCnpjAndCpf(txtCnpj.getValue())) {
        UIUtils.showNotification("CPF-CNPJ inválido");
        return;
      }

      Pedido p = new Pedido();
      p.setEstruturaUsuario(getEu());
      p.setCliente(clienteService.getAndCreateCliente(getEu(), txtCnpj.getValue()));
      p.setComplementos(ta.getValue());
      p.setPedidoTipo(rbTipo.getValue());
      p.setNumeroPedidoOrigem(wa.getPedido().getNumero());
      p = pedidoService.salvar(p);
      UIUtils.showSucess("Nova Atividade criada sob o número #" + p.getNumero());
      d.close();
    });

    v.add(UIUtils.createHeader("Criar nova Atividade"));
    v.add(rbTipo, txtCnpj, ta);
    v.add(new FooterContainer(bFechar, bCriar));
    d.add(v);
    d.open();
  }

  private void doOptions(String value) {
    if (value == null || value.isEmpty()) {
      return;
    }

    if (value.equals("Fechar Atendimento")) {

      ConfirmationDialog cd = new ConfirmationDialog("Fechar Atendimento", "Tem certeza que deseja Encerrar este atendimento?");
      cd.getCancel().addClickListener((ComponentEventListener & Serializable) cancel -> {
        cd.close();
      });
      cd.getConfirm().addClickListener((ComponentEventListener & Serializable) confirm -> {
        // needRefresh is set before the service closes the atendimento.
        needRefresh = true;
        cd.close();
        whatsAppAtendimentoService.fechar(wa, getEu(), true);
      });

    } else if (value.equals("Alterar Cnpj")) {

      Dialog d = new Dialog();
      TextField t = new TextField("CNPJ");
      Button b = UIUtils.createSmallButton("Alterar");
      b.addClickListener((ComponentEventListener & Serializable) xx -> {

        if (!ValidationUtil.isValidCnpjAndCpf(t.getValue())) {
          UIUtils.showNotification("CNPJ inválido");
          return;
        }
        // Only digits are stored, so a masked value such as "12.345/0001" is saved as "123450001".
        wa.setCnpj(StringUtil.numbersOnly(t.getValue()));
        whatsAppAtendimentoService.save(wa);
        WhatsApp w = wa.getWhatsapp();
        // The WhatsApp's cpfCnpj holds comma-separated values. When it is null it takes the new
        // CNPJ. Otherwise a new CNPJ not already contained produces getCnpjEscolhido plus "," plus
        // the new one; with an escolhido of "A", a list of "A,B" and a new "C", the result is
        // "A,C".
        if (w.getCpfCnpj() == null) {
          w.setCpfCnpj(wa.getCnpj());
        } else if (!wa.getWhatsapp().getCpfCnpj().contains(wa.getCnpj())) {
          w.setCpfCnpj(w.getCnpjEscolhido() + "," + wa.getCnpj());
        }
        whatsAppService.save(w);
        needRefresh = true;
        UIUtils.showNotification("Alteração efetuada com sucesso");
        d.close();
      });
      d.add(UIUtils.createHeader("Alterar CNPJ"));
      d.add(t);
      d.add(new FooterContainer(b));
      d.open();

    } else if (value.equals("Marcar como Nao Lida")) {

      // Inserts an annotation and records it with status ENVIADA. The manual annotation in "Criar
      // Anotacao" is recorded as LIDA instead.
      WhatsAppMensagem notRead = whatsAppMensagemService.inserirAnotacao(wa, getEu(), "Marcado como não lido");
      whatsAppControleService.gravarNova(notRead, WhatsAppStatusEnum.ENVIADA);
      needRefresh = true;

    } else if (value.equals("Criar Atividade")) {

      criarNovaAtividade();

    } else if (value.equals("Criar Anotacao")) {

      Dialog d = new Dialog();
      d.add(UIUtils.createHeader("Inserir Anotações"));
      TextArea ta = new TextArea("Anotação");
      ta.setWidth("200px");
      ta.setHeight("300px");
      Button bf = UIUtils.createSmallButton("Fechar");
      bf.addClickListener((ComponentEventListener & Serializable) xx -> {
        d.close();
      });
      Button bg = UIUtils.createSmallButton("Gravar");
      bg.addClickListener((ComponentEventListener & Serializable) xx -> {
        if (ta.getValue() == null || ta.getValue().isEmpty()) {
          UIUtils.showNotification("Insira uma notação para gravar");
        } else {
          WhatsAppMensagem m = whatsAppMensagemService.inserirAnotacao(wa, getEu(), ta.getValue());
          whatsAppControleService.gravarNova(m, WhatsAppStatusEnum.LIDA);
          d.close();
        }
      });
      d.add(ta, new FooterContainer(bf, bg));
      d.open();

    } else if (value.equals("Bloquear Numero")) {

      ConfirmationDialog cd = new ConfirmationDialog("Bloqueio de Números", "Confirma bloqueio deste número?");
      cd.getCancel().addClickListener((ComponentEventListener & Serializable) cancel -> {
        cd.close();
      });
      cd.getConfirm().addClickListener((ComponentEventListener & Serializable) conf -> {
        cd.close();
        whatsAppBloqueioService.bloquear(getEu(), wa.getWhatsapp().getNumero());
        UIUtils.showNotification("Número bloqueado com sucesso");
        // Rebuilding through create(wa) recomputes isBloqueado, so the footer becomes the blocked
        // notice. This overload passes null queues and listener, so the move button is hidden
        // afterwards.
        create(wa);
      });
    } else if (value.equals("Conversas Anteriores")) {

      whatsAppAtendimentoDialog.show(wa.getWhatsapp(), wa.getCnpj());

    } else {
      // Any value outside the combo's list falls through to this notice.
      UIUtils.showNotification("Nao localizei essa opcao " + value);
    }
  }

  // Offers every queue's etapa except the pedido's current one, matched by id. With queue etapas
  // 1, 2 and 3 and the pedido in 2, the choices are 1 and 3. It reads filas directly, which create
  // only leaves visible through a non-empty list.
  private void moveEtapa(Pedido pedido) {

    ComboBox<PedidoEtapa> cbMove = new ComboBox<>("Fila");
    cbMove.setWidth("300px");
    cbMove.setItemLabelGenerator(PedidoEtapa::getNome);
    List<PedidoEtapa> etapas = new ArrayList<>();
    for (KanbanPedidos kp : filas) {
      if (kp.getPedidoEtapa().getId().equals(pedido.getPedidoEtapa().getId())) {
        continue; // nao move para a mesma fila
      }
      etapas.add(kp.getPedidoEtapa());
    }
    cbMove.setItems(etapas);
    Dialog d = new Dialog();
    Button btnConfirmar = UIUtils.createSmallButton("Confirmar");
    Button btnFechar = UIUtils.createSmallButton("Fechar");
    btnFechar.addClickListener((ComponentEventListener & Serializable) e -> {
      d.close();
    });

    btnConfirmar.addClickListener((ComponentEventListener & Serializable) e -> {
      if (cbMove.getValue() == null) {
        UIUtils.showNotification("Selecione uma etapa para movimentar");
        return;
      }
      // After the server-side move, the listener receives a one-entry map of wa to the chosen
      // etapa, so the holder can update its board.
      pedidoService.alterarEtapaPedido(pedido.getId(), cbMove.getValue(), getEu());
      UIUtils.showNotification("Conversa movida com sucesso");
      if (listener != null) {
        Map<WhatsAppAtendimento, PedidoEtapa> map = new HashMap<WhatsAppAtendimento, PedidoEtapa>();
        map.put(wa, cbMove.getValue());
        listener.accept(map);
      }
      d.close();
    });
    d.add(new VerticalContainer(UIUtils.createHeader("Mover Conversa"), cbMove, new FooterContainer(btnFechar, btnConfirmar)));
    d.open();
  }

}
