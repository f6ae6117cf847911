package br.com.quabedex.app.features.whatsapp;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.GridX;
import br.com.quabedex.app.components.containers.Container;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.kanbanpedidos.service.KanbanPedidosService;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoFilter;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppConta;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppEtapaEnum;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppContaService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppHaveService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.commons.TelefoneUtil;
import br.com.quabedex.commons.ValidationUtil;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.avatar.Avatar;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.spring.annotation.SpringComponent;
import com.vaadin.flow.spring.annotation.UIScope;
import com.vdurmont.emoji.EmojiParser;

import jakarta.annotation.security.PermitAll;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.vaadin.lineawesome.LineAwesomeIcon;

@SpringComponent
@PageTitle("WhatsApp")
@Route(value = "whats-screen-view", layout = MainLayout.class)
@PermitAll
@UIScope
public class WhatsAppScreenView extends ViewFrame {

	private static final long serialVersionUID = 1L;
	private final WhatsAppAtendimentoService whatsAppAtendimentoService;
	private final WhatsAppConversaView whatsAppConversaView;
	private final KanbanPedidosService kanbanPedidosService;
	private final WhatsAppContaService whatsappContaService;
	private final UsuarioHierarquiaService usuarioHierarquiaService;
	private final ProducaoPainelService producaoPainelService;
	private final WhatsAppService whatsAppService;
	private final WhatsAppHaveService whatsAppHaveService;
	
	private final TextField txtFiltro = UIUtils.createTextField("Pesquisa");
	private final GridX<ProducaoPedidoDTO> gridX = new GridX<>(ProducaoPedidoDTO.class);
	private final HorizontalContainer statusContainer = new HorizontalContainer();
	private final Button btnNovaConversa = UIUtils.createInsertButton("");
	private final Button btnDoFind = UIUtils.createSearchButton();
	private final ComboBox<WhatsAppConta> cbConta = new ComboBox<>();
	private final PedidoEtapa statusInicial;
	private final VerticalContainer conteinerConversa = new VerticalContainer();
	private final Image iconNewMessage = new Image();
	private final Map<Long, EtapaNotRead> mapEtapa = new HashMap<>();
	private List<KanbanPedidos> filas;
	private Set<Long> hierarquia;
	private PedidoEtapa statusAtual;
	private WhatsAppAtendimento atendimentoSelecionado = null;

	@Autowired
	public WhatsAppScreenView(WhatsAppAtendimentoService whatsAppAtendimentoService, WhatsAppConversaView whatsAppConversaView, KanbanPedidosService kanbanPedidosService,
			PedidoEtapaService pedidoEtapaService, WhatsAppContaService whatsappContaService, UsuarioHierarquiaService usuarioHierarquiaService,
			ProducaoPainelService producaoPainelService, WhatsAppService whatsAppService, WhatsAppHaveService whatsAppHaveService) {
		this.whatsappContaService = whatsappContaService;
		this.whatsAppHaveService = whatsAppHaveService;
		this.whatsAppService = whatsAppService;
		this.producaoPainelService = producaoPainelService;
		this.whatsAppAtendimentoService = whatsAppAtendimentoService;
		this.kanbanPedidosService = kanbanPedidosService;
		this.whatsAppConversaView = whatsAppConversaView;
		// Resolved once per UI instance, since the view is UI scoped.
		this.statusInicial = pedidoEtapaService.getEtapaInicial(getEstrutura(), PedidoTipoEnum.WHATSAPP);
		this.usuarioHierarquiaService = usuarioHierarquiaService;
		// Only builds components; data loads on attach.
		this.create();
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		povoa();
	}

	private void create() {
		iconNewMessage.setSrc("images/whats.gif");
		iconNewMessage.setWidth("20px");
		iconNewMessage.setHeight("20px");
		txtFiltro.getStyle().set("padding", "unset");
		txtFiltro.setPlaceholder("Por numero, nome ou cpf-cnpj");
		txtFiltro.setWidth("100%");
		cbConta.getStyle().set("padding", "unset");
		btnDoFind.addClickListener(e -> povoa());
		this.gridX.addColumn(new ComponentRenderer<HorizontalContainer, ProducaoPedidoDTO>(conversa -> getConversa(conversa))).setHeader("Conversas")
				.setFlexGrow(0).setWidth("335px");
		this.gridX.setWidth("340px");
		this.gridX.setPageSize(60);
		// The selection is cleared first so a click that leaves no selected row also clears the
		// highlight. The conversation is marked read before the list reloads, so its new-message
		// badge disappears.
		this.gridX.addItemClickListener(e -> {
			atendimentoSelecionado = null;
			if (!this.gridX.getSelectedItems().isEmpty()) {
				var conversa = whatsAppAtendimentoService.getById(e.getItem().getWhatsappAtendimentoId());
				if (conversa != null) {
					this.whatsAppAtendimentoService.setRead(conversa);
					atendimentoSelecionado = conversa;
					conteinerConversa.removeAll();
					conteinerConversa.add(this.whatsAppConversaView.create(conversa, filas, this::listenerStatus));
					povoa();
				}
			}
		});
		// With no active account an error is shown and the layout is never added; hierarquia then
		// stays null.
		var contas = this.whatsappContaService.getAtivos(getEstrutura());
		if (contas.size() <= 0) {
			UIUtils.showError("Nao ha contas de whatsapp configuradas nesta estrutura");
			return;
		}
		cbConta.setItemLabelGenerator(WhatsAppConta::getNumero);
		cbConta.setWidth("330px");
		cbConta.setItems(contas);
		// A user bound to one account cannot switch, so the combo is hidden.
		if (getUsuario().getWhatsappConta() != null) {
			cbConta.setValue(getUsuario().getWhatsappConta());
			cbConta.setVisible(false);
		}
		else {
			cbConta.setValue(contas.get(0));
		}
		// A single account always wins and the combo is hidden, even over the user's own account.
		if (contas.size() == 1) {
			cbConta.setValue(contas.get(0));
			cbConta.setVisible(false);
		}
		// Registered after the initial setValue so choosing the default account does not trigger a
		// reload.
		this.cbConta.addValueChangeListener(e -> povoa());
		this.btnNovaConversa.setTooltipText("Nova Conversa");
		this.btnNovaConversa.addClickListener(e -> newConversation());
		var filterContainer = new HorizontalContainer(this.txtFiltro, this.btnDoFind, this.btnNovaConversa).setNoWrap();
		filterContainer.setWidthFull();
		var leftContainer = new VerticalContainer(this.cbConta, filterContainer, gridX);
		leftContainer.setWidth("360px");
		leftContainer.setHeight("100%");
		leftContainer.setAlignItems(FlexComponent.Alignment.START);
		this.statusContainer.setAlignSelf(FlexComponent.Alignment.START);
		this.conteinerConversa.setHeightFull();
		this.conteinerConversa.setId("containerMessages");
		var rightContainer = new VerticalContainer(this.statusContainer, conteinerConversa);
		rightContainer.setWidth("100%");
		rightContainer.setHeight("100%");
		rightContainer.setAlignItems(FlexComponent.Alignment.CENTER);
		var body = new HorizontalContainer(leftContainer, rightContainer).setNoWrap();
		body.setPaddingOff();
		body.setSpacingOff();
		body.setHeight("100%");
		body.setWidth("100%");
		this.add(body);
		// IGNORAR_HIERARQUIA passes an empty set. Managers and the ADMINISTRATIVO and PROPRIETARIO
		// profiles get their hierarchy; everyone else sees only their own id.
		if (hasPermission("IGNORAR_HIERARQUIA")) {
			hierarquia = new HashSet<>();
		}
		else if (hasPermission("KANBAN_VER_HIERARQUIA") || getEu().getUsuario().getPerfil().equals(UsuarioPerfilEnum.ADMINISTRATIVO)
				|| getEu().getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO)) {
			hierarquia = usuarioHierarquiaService.getHierarquia(getEu());
		}
		else {
			hierarquia = new HashSet<>(Arrays.asList(getEu().getId()));
		}
	}

	/**
	 * After a status change the open conversation pane is cleared, because the conversation may
	 * have left the current stage.
	 */
	public void listenerStatus(Map<WhatsAppAtendimento, PedidoEtapa> map) {
		this.conteinerConversa.removeAll();
		povoa();
	}

	/**
	 * UI.access locks the session so the grid can be rebuilt from a thread other than the one
	 * handling this UI's request.
	 */
	public void listener(WhatsAppAtendimento atendimento) {
		this.getUI().ifPresent(ui -> ui.access(() -> {
			povoa();
		}));
	}

	/**
	 * Returns while detached because create() and listener() can run before the view is shown;
	 * onAttach calls this again once attached.
	 */
	private void povoa() {
		if (!this.isAttached()) {
			return;
		}
		// Cleared before povoaStatus refills it with one zero counter per kanban stage.
		// getConversa then bumps those counters as rows are rendered, so a count covers only rows
		// the grid has built.
		mapEtapa.clear();
		// The first load falls back to the initial WhatsApp stage; after that the stage picked by
		// the user is kept.
		this.statusAtual = this.statusAtual == null ? statusInicial : statusAtual;
		this.povoaStatus();
		final ProducaoPedidoFilter ppf = new ProducaoPedidoFilter(getEstrutura());
		ppf.setKanban(true);
		ppf.setHierarquia(this.hierarquia);
		ppf.setPedidoTipo(PedidoTipoEnum.WHATSAPP);
		ppf.setFilterPedidoEtapa(new HashSet<>(Arrays.asList(statusAtual.getId())));
		ppf.setSomenteComAtendimento(true);
		// The search text is interpreted as a phone number, a CPF/CNPJ or a name, in that order
		if (this.txtFiltro.getValue() != null && !this.txtFiltro.getValue().isEmpty() && TelefoneUtil.isValid(this.txtFiltro.getValue())) {
			// A phone filter must resolve to a WhatsApp number. Otherwise this returns before
			// setItems, so the grid keeps its previous items.
			final var have = whatsAppHaveService.getHave(this.txtFiltro.getValue());
			if(have == null || !have.getHave()) {
				this.showNotification("Numero invalido, nao tem whatsapp");
				return;
			}
			ppf.setNumeroWhats(have.getNumeroWhats());
		}
		else if (this.txtFiltro.getValue() != null && !this.txtFiltro.getValue().isEmpty() && ValidationUtil.isValidCnpjAndCpf(this.txtFiltro.getValue())) {
			ppf.setFilterCnpj(new HashSet<>(Arrays.asList(this.txtFiltro.getValue())));
		}
		else if (this.txtFiltro.getValue() != null && !this.txtFiltro.getValue().isEmpty()) {
			ppf.setNomeWhats(this.txtFiltro.getValue());
		}
		// Lazy provider; each page query, 60 rows at a time, reuses the filter built above.
		gridX.setItems(query -> producaoPainelService.getProducaoByFilter(getEu(), ppf, gridX.page(query)).stream());
	}

	private HorizontalContainer getConversa(ProducaoPedidoDTO conversa) {
		// The last message is cut to 35 characters plus "...", so a 40 character message shows as
		// 38 characters. A null message shows as empty.
		final var texto = conversa.getWhatsUltimaMensagem() == null ? "" : conversa.getWhatsUltimaMensagem().length() > 35
				? conversa.getWhatsUltimaMensagem().substring(0, 35) + "..."
				: conversa.getWhatsUltimaMensagem();
		final var textoEmoji = EmojiParser.parseToUnicode(texto);
		Avatar avatar = new Avatar(conversa.getWhatsappNome() == null ? "Sem Nome" : conversa.getWhatsappNome());
		avatar.getStyle().set("align-self", "center");
		var icon = new Image(this.iconNewMessage.getSrc(), "");
		icon.setWidth(this.iconNewMessage.getWidth());
		icon.setHeight(this.iconNewMessage.getHeight());
		var spanNovas = new Span(icon);
		spanNovas.getElement().getThemeList().add("badge success");
		if (conversa.getWhatsLida() != null && !conversa.getWhatsLida()) {
			spanNovas.setVisible(true);
			if (mapEtapa.containsKey(conversa.getPedidoEtapaId())) {
				EtapaNotRead enr = mapEtapa.get(conversa.getPedidoEtapaId());
				enr.setQtde(enr.getQtde() + 1);
				mapEtapa.put(conversa.getPedidoEtapaId(), enr);
				enr.getButton().setText(enr.getNomeButton() + "(" + enr.getQtde() + ")");
			}
		}
		else {
			spanNovas.setVisible(false);
		}
		var nome = conversa.getWhatsappNome() == null ? conversa.getWhatsappNumero() : conversa.getWhatsappNumero() + " " + conversa.getWhatsappNome();
		// Same rule with 33 characters. A 13 digit number, a space and a 25 character name give 39
		// characters, shown as 33 plus "...".
		nome = nome.length() > 33 ? nome.substring(0, 33) + "..." : nome;
		var containerDados = new VerticalContainer(
				new HorizontalContainer(new Span(nome), spanNovas).setHorizontalAlign(FlexComponent.JustifyContentMode.START),
				new HorizontalContainer(new Span(textoEmoji)).setHorizontalAlign(FlexComponent.JustifyContentMode.START)).setHorizontalAlign(FlexComponent.Alignment.START);
		var cc = new HorizontalContainer(avatar, containerDados).setHorizontalAlign(FlexComponent.JustifyContentMode.START).setNoWrap();
		// Highlights the row of the conversation currently opened on the right.
		if (this.atendimentoSelecionado != null && conversa.getWhatsappAtendimentoId().equals(this.atendimentoSelecionado.getId())) {
			cc.getStyle().set("background-color", "#436071");
			cc.getStyle().set("color", "#ffffff");
		}
		else {
			cc.getStyle().remove("background-color");
			cc.getStyle().set("color", "#000000");
		}
		return cc;
	}

	private void povoaStatus() {
		statusContainer.removeAll();
		int totalNotRead = 0;
		// Reloaded on every refresh and handed to the conversation view as the stage choices.
		this.filas = this.kanbanPedidosService.getKanban(getEu().getId(), PedidoTipoEnum.WHATSAPP);
		for (var fila : this.filas) {
			var btnEtapa = new Button(fila.getPedidoEtapa().getNome());
			EtapaNotRead enr = new EtapaNotRead();
			enr.setButton(btnEtapa);
			enr.setNomeButton(fila.getPedidoEtapa().getNome());
			enr.setQtde(0);
			mapEtapa.put(fila.getPedidoEtapa().getId(), enr);
			btnEtapa.getStyle().remove("background-color");
			// The current stage is matched by name, not id.
			if (this.statusAtual.getNome().equals(fila.getPedidoEtapa().getNome())) {
				btnEtapa.getStyle().set("background-color", "darkcyan");
			}
			// Switching stage closes the open conversation and drops the selection before
			// reloading.
			btnEtapa.addClickListener(e -> {
				this.statusAtual = fila.getPedidoEtapa();
				this.conteinerConversa.removeAll();
				this.atendimentoSelecionado = null;
				povoa();
			});
			statusContainer.add(btnEtapa);
		}
		this.getUI().get().getPage().setTitle(totalNotRead > 0 ? "WhatsApp" + " (" + totalNotRead + ")" : "WhatsApp");
	}

	private void newConversation() {
		var container = new Container();
		container.getButtonClose().addClickListener(e -> container.close());
		container.setHeader("Nova Conversa");
		var txtNumero = new TextField("Número Whats");
		var txtNome = new TextField("Nome");
		var btnIniciar = UIUtils.createButton("Iniciar Conversa", LineAwesomeIcon.WHATSAPP);
		btnIniciar.addClickListener(e -> {
			try {
				// Checks run in order: phone format, name, then the WhatsApp lookup, so no remote
				// call is made for bad input.
				if (!TelefoneUtil.isValid(txtNumero.getValue())) {
					UIUtils.showWarning("Telefone parece estar inválido");
					return;
				}
				if (txtNome.getValue() == null || txtNome.getValue().isEmpty()) {
					UIUtils.showWarning("Informe um nome");
					return;
				}
				final var have = whatsAppHaveService.getHave(txtNumero.getValue());				
				if(have == null || !have.getHave()) {
					this.showNotification("Este numero nao tem WhatsApp");
					return;
				}
				//GET WHATS APP
				final var whatsApp = whatsAppService.getAndCreate(have.getNumeroWhats(), this.getEu(), cbConta.getValue(), WhatsAppEtapaEnum.ATENDENTE, txtNome.getValue());
				if (whatsApp == null) {
					this.showNotification("Erro ao criar whatsapp, verifique este numero, se o erro persistir, entre em contato com o suporte");
					return;
				}
				//VERIFICAR SE JA TEM UM ATENDIMENTO ABERTO COM ESTE WHATS
				var conversas = this.whatsAppAtendimentoService.getAbertos(whatsApp);
				if (!conversas.isEmpty()) {
					UIUtils.showError("Já existe uma conversa com esse número");
					this.findConversation(have.getNumeroWhats(), conversas.get(0).getPedido().getPedidoEtapa());
					povoa();
					container.close();
					return;
				}
				var conversa = this.whatsAppAtendimentoService.getAndCreate(whatsApp, null, WhatsAppEtapaEnum.ATENDENTE);
				// Moves to the new conversation's stage so it appears in the reloaded list.
				this.statusAtual = conversa.getPedido().getPedidoEtapa();
				container.close();
				povoa();
			}
			catch (Exception ex) {
				UIUtils.showError(ex.getMessage());
			}
		});
		container.insert(txtNome, txtNumero, btnIniciar);
		container.setJustClose();
		container.open();
	}

	private void findConversation(String number, PedidoEtapa pedidoEtapa) {
		// A stage from another estrutura is ignored, so the view never switches to a stage outside
		// the current one.
		if (!pedidoEtapa.getEstrutura().getId().equals(getEstrutura().getId())) {
			return;
		}
		statusAtual = pedidoEtapa;
		// The number is placed in the search field; the povoa call that follows resolves it as a
		// phone filter.
		this.txtFiltro.setValue(number);
	}
}
