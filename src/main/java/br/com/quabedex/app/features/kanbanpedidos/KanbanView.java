/*
 * Shows a Kanban board of activities: one column per stage returned for the chosen user and
 * activity type, each filled page by page from the production panel service. On attach, create
 * builds the filter bar, then updateContent checks the filters, works out which user ids to query
 * from the filter, permissions and hierarchy, and calls consultar once per column. Results come
 * back through createKanban, which moves onto the UI thread, and createColumn then sorts the page
 * and builds one card per item. listaCards links each activity id to its card and column; the drop
 * handler and the WhatsApp message listener share it, and the listener moves cards with new
 * messages to the top and counts them in the browser title through totalNovas. In WhatsApp mode
 * the view also goes online, listens to the conversation dialog to call monitoring(false) while it
 * is open and monitoring(true) when it closes, and reverses this on detach.
 */
package br.com.quabedex.app.features.kanbanpedidos;

import br.com.quabedex.app.MainLayout;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.ListField;
import br.com.quabedex.app.components.ListFieldTypeEnum;
import br.com.quabedex.app.components.MultiComboBox;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.cliente.view.ClienteContatoView;
import br.com.quabedex.app.features.equipe.model.Equipe;
import br.com.quabedex.app.features.equipe.service.EquipeService;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.repository.projection.HierarquiaDTO;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanListenerDTO;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanViewDTO;
import br.com.quabedex.app.features.kanbanpedidos.service.KanbanPedidosService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.TextColor;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.ViewFrame;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.util.BorderStyle;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.pedido.dto.PedidoSlaENUM;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.dto.TagOptionEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.service.LeadTypeEnum;
import br.com.quabedex.app.features.pedido.service.PedidoAnexoService;
import br.com.quabedex.app.features.pedido.service.PedidoLogService;
import br.com.quabedex.app.features.pedido.service.PedidoMovimentacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoNotificacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.pedido.view.PedidoAnexoView;
import br.com.quabedex.app.features.pedido.view.PedidoMovimentacaoView;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeNotificationView;
import br.com.quabedex.app.features.pedido.view.atividade.AtividadeView;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoFilter;
import br.com.quabedex.app.features.producaopainel.service.ProducaoPainelService;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.features.usuario.model.UsuarioPerfilEnum;
import br.com.quabedex.app.features.usuario.model.UsuarioTag;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.usuario.service.UsuarioService;
import br.com.quabedex.app.features.usuario.service.UsuarioTagService;
import br.com.quabedex.app.features.whatsapp.WhatsAppAtendimentoCreate;
import br.com.quabedex.app.features.whatsapp.WhatsAppViewDialog;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppControle;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppMensagem;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppSessao;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppCheckMessage;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppControleService;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppService;
import br.com.quabedex.commons.datetime.DateTimeUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.dnd.DragSource;
import com.vaadin.flow.component.dnd.DropTarget;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.Autocomplete;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.dom.Style;
import com.vaadin.flow.router.PageTitle;
import com.vaadin.flow.router.Route;
import com.vaadin.flow.shared.Registration;

import jakarta.annotation.security.PermitAll;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Served at the "kanban" route inside MainLayout; PermitAll opens it to any authenticated user,
 * and onAttach checks autenticado again before building anything.
 */
@Route(value = "kanban", layout = MainLayout.class)
@PageTitle("Kanban Atividades")
@PermitAll
public class KanbanView extends ViewFrame {

	private static final long serialVersionUID = 1L;
	private Logger logger = LoggerFactory.getLogger(KanbanView.class);

	private final PedidoService pedidoService;
	private final EquipeService equipeService;
	private final PedidoAnexoService pedidoAnexoService;
	private final KanbanPedidosService kanbanPedidosService;
	private final UsuarioHierarquiaService hierarquiaService;
	private final ProducaoPainelService pps;
	private final PedidoTagsService pedidoTagsService;
	private final UsuarioTagService usuarioTagService;
	private final PedidoMovimentacaoService pedidoMovimentacaoService;
	private final AtividadeView atividadeView;
	private final PedidoNotificacaoService pedidoNotificacaoService;
	private final PedidoLogService pedidoLogService;
	private final WhatsAppViewDialog whatsAppViewDialog;
	private final WhatsAppAtendimentoService whatsAppAtendimentoService;
	private final UsuarioService usuarioService;
	private final WhatsAppCheckMessage whatsAppCheckMessage;
	private final WhatsAppService whatsAppService;
	private final WhatsAppAtendimentoCreate whatsAppAtendimentoCreate;
	private final ClienteContatoView clienteContatoView;
	private final WhatsAppControleService whatsAppControleService;
	private final ProdutoService produtoService;
	/**
	 * Fixed origin passed to povoaProdutos; the loaded products go to the activity dialog in
	 * abrePedido.
	 */
	private ProdutoOrigem po = ProdutoOrigem.NEOCRM;

	/**
	 * Chooses whose columns are loaded (euId in updateContent) and whose hierarchy is queried;
	 * empty means the logged-in user.
	 */
	private ComboBox<HierarquiaDTO> cbVerFila;
	/**
	 * Narrows the query to this single user, taking precedence over every permission-based
	 * hierarchy rule in updateContent.
	 */
	private ComboBox<HierarquiaDTO> cbFiltroUsuario;
	private ListField filterCnpj;
	private MultiComboBox<PedidoTags> cbTags;
	private ComboBox<TagOptionEnum> cbTagOption;
	private MultiComboBox<UsuarioTag> cbUsuarioTags;
	private MultiComboBox<Equipe> cbEquipe;
	private RadioButtonGroup<PedidoTipoEnum> rbTipo;
	/**
	 * Null only before the first create; then seeded from the user's stored default, and saved
	 * back whenever rbTipo changes, so it survives re-attaching.
	 */
	private PedidoTipoEnum tipoSetado;
	private DatePicker dataNotificacao;
	private Checkbox cbNotificacao;

	private TextField nomeCliente;
	private HorizontalContainer contentContainer;
	/**
	 * Columns from the latest updateContent; moveEtapa builds its target list from it.
	 */
	private List<KanbanPedidos> kanbanList;
	private Button fireGreenFilter;
	private Button fireRedFilter;
	/**
	 * Position inside listaAutomatica for auto mode. It is a single field shared by all columns:
	 * set to 0 by a column's auto button and advanced by the activity dialog's close listener.
	 */
	private Integer indicePedido = 0;
	/**
	 * Read twice: copied into each column's listener DTO and read again by the comparator in
	 * createColumn when a page is rendered.
	 */
	private Boolean ordenacaoAsc = false;
	/**
	 * Ids of activities marked for the notification date, reloaded by each updateContent before
	 * any card is built, because createCard filters and colours cards by it.
	 */
	private Set<Long> listaNotificacoes;
	/**
	 * Page list driving auto mode; null for a manual open.
	 */
	private List<ProducaoPedidoDTO> listaAutomatica;
	/**
	 * Rebuilt on every updateContent; one entry per rendered card with its activity id, card
	 * component and current column.
	 */
	private List<KanbanViewDTO> listaCards;
	/**
	 * Id of the activity whose conversation is open; the message listener leaves that card alone,
	 * and the dialog close listener clears it.
	 */
	private Long pedidoIdAberto;
	private WhatsAppSessao sessao;
	private final EstruturaUsuario eu;
	private Registration whatsRegistration;
	/**
	 * Number of cards with unread messages, shown in the page title by setTitle.
	 */
	private Integer totalNovas = 0;
	/**
	 * openListner is replaced each time a WhatsApp creation dialog is opened, so only one is
	 * active at a time; atividadeRegistration is created once by abrePedido and reused.
	 */
	private Registration openListner, atividadeRegistration;
	private Checkbox cbOnlyActives;
	private List<Produto> produtos;
	/**
	 * Together with dataFinalAtualizacao, bounds the update date range that updateContent checks
	 * and that every column filter carries.
	 */
	private DatePicker dataInicialAtualizacao;
	private DatePicker dataFinalAtualizacao;

	public KanbanView(PedidoService pedidoService, EquipeService equipeService, PedidoAnexoService pedidoAnexoService,
			KanbanPedidosService kanbanPedidosService, UsuarioHierarquiaService hierarquiaService,
			ProducaoPainelService pps, PedidoTagsService pedidoTagsService,
			PedidoMovimentacaoService pedidoMovimentacaoService, AtividadeView atividadeView,
			PedidoNotificacaoService pedidoNotificacaoService, UsuarioTagService usuarioTagService,
			PedidoLogService pedidoLogService, WhatsAppViewDialog whatsAppViewDialog,
			WhatsAppAtendimentoService whatsAppAtendimentoService, UsuarioService usuarioService,
			WhatsAppCheckMessage whatsAppCheckMessage, WhatsAppService whatsAppService,
			WhatsAppAtendimentoCreate whatsAppAtendimentoCreate, WhatsAppControleService whatsAppControleService,
			ClienteContatoView clienteContatoView, ProdutoService produtoService) {
		this.pedidoService = pedidoService;
		this.produtoService = produtoService;
		this.clienteContatoView = clienteContatoView;
		this.whatsAppAtendimentoCreate = whatsAppAtendimentoCreate;
		this.whatsAppControleService = whatsAppControleService;
		this.whatsAppService = whatsAppService;
		this.usuarioService = usuarioService;
		this.whatsAppCheckMessage = whatsAppCheckMessage;
		this.whatsAppAtendimentoService = whatsAppAtendimentoService;
		this.pedidoLogService = pedidoLogService;
		this.whatsAppViewDialog = whatsAppViewDialog;
		this.usuarioTagService = usuarioTagService;
		this.pedidoNotificacaoService = pedidoNotificacaoService;
		this.equipeService = equipeService;
		this.pedidoAnexoService = pedidoAnexoService;
		this.kanbanPedidosService = kanbanPedidosService;
		this.hierarquiaService = hierarquiaService;
		this.pps = pps;
		this.pedidoTagsService = pedidoTagsService;
		this.pedidoMovimentacaoService = pedidoMovimentacaoService;
		this.atividadeView = atividadeView;
		this.tipoSetado = null;
		// Captured once at construction and used by most calls; several click handlers call
		// getEu() again instead.
		this.eu = getEu();
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Order matters: create builds rbTipo, the filters and listaCards, which updateContent and
		// setWhatsOnline read. povoaProdutos runs last, so produtos stays null until then.
		if (autenticado()) {
			setViewContent(create());
			updateContent();
			setWhatsOnline();
			povoaProdutos();
		}
	}

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
		// Goes offline and drops listener registrations so a detached view gets no further
		// callbacks.
		setWhatsOffLine();
		clear();
	}

	/**
	 * broadcasterRegistration is also nulled; the other two registrations are only removed, and
	 * later code removes them again before replacing them.
	 */
	private void clear() {
		if (whatsRegistration != null) {
			whatsRegistration.remove();
		}
		if (openListner != null) {
			openListner.remove();
		}
		if (broadcasterRegistration != null) {
			broadcasterRegistration.remove();
			broadcasterRegistration = null;
		}
	}

	/**
	 * Passes the inverse of ativar as the detach flag for eu, then registers
	 * listenerAlteracaoMensagem for new messages. Both activating and deactivating go through the
	 * same two calls.
	 */
	private void monitoramento(boolean ativar) {
		whatsAppCheckMessage.setDetachEu(eu, !ativar);
		whatsAppCheckMessage.checkNewMessages(eu, this::listenerAlteracaoMensagem);
	}

	private void setWhatsOnline() {
		// Runs after create and on every type change; any type other than WHATSAPP takes the view
		// offline.
		if (rbTipo.getValue().equals(PedidoTipoEnum.WHATSAPP)) {
			// The returned session is kept so setWhatsOffLine can hand the same one back.
			sessao = whatsAppService.setOnline(eu);
			whatsAppAtendimentoService.checkPool(eu);
			monitoramento(true);
			// Re-registers the conversation dialog listener, replacing any previous one.
			whatsOppenedRegistration();
		} else {
			setWhatsOffLine();
		}

	}

	private void setWhatsOffLine() {
		whatsAppService.setOffline(sessao);
		whatsAppCheckMessage.setDetachEu(eu, true);
	}

	// listener
	private Registration broadcasterRegistration;

	/**
	 * Zero resets the counter and any other value is added. Example: two new cards give "(2)
	 * Kanban Atividades", and a later setTitle(-1) gives "(1) ..."; once the count falls to 0 the
	 * plain title is restored.
	 */
	private void setTitle(Integer valor) {
		totalNovas = (valor == 0) ? 0 : totalNovas + valor;
		if (totalNovas > 0) {
			UI.getCurrent().getPage().executeJs("document.title='(" + totalNovas + ") Kanban Atividades'");
		} else {
			UI.getCurrent().getPage().executeJs("document.title='Kanban Atividades'");
		}
	}

	/**
	 * Called by the message checker, possibly off the UI thread, so all component changes go
	 * through UI.access; if the view is no longer attached, the message is dropped.
	 */
	private void listenerAlteracaoMensagem(WhatsAppControle c) {
		try {
			if (getUI().isEmpty()) {
				return;
			}
			getUI().get().access(() -> {
				try {
					WhatsAppMensagem m = c.getWhatsappMensagem();
					boolean achei = false;
					for (KanbanViewDTO d : listaCards) {
						// Matches the card by the id of the activity (pedido) that the message's
						// attendance belongs to.
						if (!d.getAtividadeId().equals(m.getWhatsappAtendimento().getPedido().getId())) {
							continue;
						}
						// A message for the activity whose conversation is open leaves the board
						// untouched, and the return also skips the full reload below.
						if (pedidoIdAberto != null && d.getAtividadeId().equals(pedidoIdAberto)) {
							return;
						}
						achei = true;
						// Removing and then adding as first moves the card to the top of its own
						// column.
						d.getColuna().getContainer().remove(d.getCard());
						d.getColuna().getContainer().addComponentAsFirst(d.getCard());
						// The inline background colour marks a card as already counted. Cards
						// rendered as new, and RETORNO_FUTURO cards (grey), already have one, so
						// they are not counted again here.
						if (d.getCard().getStyle().get("background-color") == null) {
							// marca somente uma vez
							setTitle(1);
							d.getCard().setBackgroundColor(Color.LIGHTYELLOW);
						}

						// Finds the footer by id, then the WhatsApp button inside it by id, makes
						// it visible and swaps its icon for the animated new-message image.
						d.getCard().getChildren().forEach(children -> {
							if (children.getId().isPresent() && children.getId().get().equals("footer")) {
								children.getChildren().forEach(e2 -> {
									if (e2.getId().isPresent() && e2.getId().get().equals("btnWhats")) {
										e2.setVisible(true);
										Button b = (Button) e2;
										b.setIcon(getImageNewMessage());
									}
								});
							}
						});
						break;
					}
					// The activity has no card on the board, for example because it is on another
					// page or filtered out, so the whole board is rebuilt.
					if (!achei) {
						// se nao encontrou na lista , atualiza tudo
						updateContent();
					}
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the filter bar and the empty board container and wires every filter action.
	 * contentContainer is filled later by updateContent.
	 */
	private Component create() {
		listaCards = new ArrayList<>();
		if (tipoSetado == null) {
			// A user with no stored default starts on COMERCIAL.
			tipoSetado = getUsuario().getTipoPedidoDefault() == null ? PedidoTipoEnum.COMERCIAL
					: getUsuario().getTipoPedidoDefault();
		}
		cbOnlyActives = new Checkbox("Somente Ativos");
		cbOnlyActives.setValue(true);
		// Reloads both user combos with or without inactive users; the board itself is not
		// reloaded.
		cbOnlyActives.addValueChangeListener(e -> {
			povoaHierarquia(e.getValue());
		});
		VerticalContainer container = new VerticalContainer();

		dataInicialAtualizacao = new DatePicker();
		dataInicialAtualizacao.setId("dataInicialAtualizacao");
		dataInicialAtualizacao.setLabel("Data Inicial");
		// The default covers the last 90 days up to today, which passes the range check in
		// updateContent.
		dataInicialAtualizacao.setValue(LocalDate.now().minusDays(90));
		dataInicialAtualizacao.setLocale(UIUtils.getLocale());

		dataFinalAtualizacao = new DatePicker();
		dataFinalAtualizacao.setId("dataFinalAtualizacao");
		dataFinalAtualizacao.setLabel("Data Final");
		dataFinalAtualizacao.setValue(LocalDate.now());
		dataFinalAtualizacao.setLocale(UIUtils.getLocale());

		Icon greenIcon = new Icon(VaadinIcon.FIRE);
		greenIcon.setColor(Color.GREEN.getValue());

		Icon redIcon = new Icon(VaadinIcon.FIRE);
		redIcon.setColor(Color.RED.getValue());

		fireGreenFilter = UIUtils.createButton(greenIcon, "Filtrar atividades NO PRAZO", ButtonVariant.LUMO_SMALL);
		// Disable-on-click blocks repeated clicks while the board reloads; the handler re-enables
		// the button when it finishes. Several other buttons below use the same pattern.
		fireGreenFilter.setDisableOnClick(true);
		fireRedFilter = UIUtils.createButton(redIcon, "Filtrar atividades FORA DO PRAZO", ButtonVariant.LUMO_SMALL);
		fireRedFilter.setDisableOnClick(true);

		// Reloads every column restricted to on-time activities. The SLA filter applies only to
		// this reload; any later plain updateContent passes null and shows all again.
		fireGreenFilter.addClickListener(e -> {
			fireGreenFilter.setText("Selecionado");
			fireRedFilter.setText("");
			updateContent(PedidoSlaENUM.NO_PRAZO, null);
			fireGreenFilter.setEnabled(true);
		});
		fireRedFilter.addClickListener(e -> {
			updateContent(PedidoSlaENUM.FORA_DO_PRAZO, null);
			fireRedFilter.setText("Selecionado");
			fireGreenFilter.setText("");
			fireRedFilter.setEnabled(true);
		});

		contentContainer = new HorizontalContainer();
		contentContainer.setAlignItems(FlexComponent.Alignment.START);
		Button btnAdd = UIUtils.createSmallButton(VaadinIcon.PLUS, "Criar nova atividade");
		btnAdd.addClickListener(e -> {
			// In WhatsApp mode the plus button starts a new conversation; otherwise it opens an
			// empty activity dialog in manual mode.
			if (rbTipo.getValue().equals(PedidoTipoEnum.WHATSAPP)) {
				criarWhats();
			} else {
				abrePedido(null);
			}
			btnAdd.setEnabled(true);
		});
		btnAdd.setDisableOnClick(true);

		rbTipo = new RadioButtonGroup<>();
		// WhatsApp users get only the WHATSAPP option; everyone else gets all types.
		if (isWhatsapp()) {
			rbTipo.setItems(PedidoTipoEnum.WHATSAPP);
		} else {
			rbTipo.setItems(PedidoTipoEnum.values());
		}
		rbTipo.setValue(tipoSetado);
		UIUtils.setFontSize(FontSize.XXS, rbTipo);
		// Tags are reloaded first because they depend on the type. tipoSetado is set before the
		// reload, the new default is saved both through the service and on the cached user, then
		// WhatsApp online state and products follow the new type.
		rbTipo.addValueChangeListener(e -> {
			cbTags.setItems(pedidoTagsService.getTags(getEstrutura(), rbTipo.getValue()));
			tipoSetado = e.getValue();
			updateContent();
			usuarioService.setTipoPedidoDefault(getUsuario(), e.getValue());
			getUsuario().setTipoPedidoDefault(tipoSetado);
			setWhatsOnline();
			povoaProdutos();
		});
		cbVerFila = new ComboBox<>("Ver fila Usuário");
		cbVerFila.setItemLabelGenerator(HierarquiaDTO::getUsuarioELogin);
		cbVerFila.setMinWidth("300px");

		cbFiltroUsuario = new ComboBox<>("Filtrar Usuário");
		cbFiltroUsuario.setItemLabelGenerator(HierarquiaDTO::getUsuarioELogin);
		cbFiltroUsuario.setMinWidth("300px");

		filterCnpj = new ListField(ListFieldTypeEnum.CPF_CNPJ, "Lista Cnpj");
		// Tag options depend on the type selected in rbTipo at build time.
		cbTags = new MultiComboBox<>("Tags Atividade",
				pedidoTagsService.getTags(getEstrutura(), rbTipo.getValue()));
		cbTags.setItemLabelGenerator(PedidoTags::getTagAndCategoria);

		cbTagOption = new ComboBox<>("Opção");
		cbTagOption.setWidth("80px");
		cbTagOption.setItemLabelGenerator(Enum::name);
		cbTagOption.setItems(TagOptionEnum.values());
		// Defaults to OU; consultar passes it to the filter as the tag option.
		cbTagOption.setValue(TagOptionEnum.OU);

		cbUsuarioTags = new MultiComboBox<>("Tags Usuário", usuarioTagService.getTags(getEstrutura()));
		cbUsuarioTags.setItemLabelGenerator(UsuarioTag::getTag);

		nomeCliente = new TextField("Nome Cliente(Inicio)");
		nomeCliente.setAutocomplete(Autocomplete.OFF);
		cbEquipe = new MultiComboBox<>("Equipe");
		// Users with restricted team view who are not master see only their own team, or an empty
		// list if they have none.
		if (hasPermission("EQUIPE_VISUALIZACAO_RESTRITA") && !isMaster()) {
			if (getEu().getEquipe() != null) {
				cbEquipe.setItems(getEu().getEquipe());
			}
		} else {
			cbEquipe.setItems(equipeService.getEquipes(getEstrutura()));
		}
		cbEquipe.setItemLabelGenerator(Equipe::getNome);

		dataNotificacao = new DatePicker();
		dataNotificacao.setEnabled(false);
		dataNotificacao.setLabel("Notificação");
		dataNotificacao.setValue(LocalDate.now());
		dataNotificacao.setLocale(UIUtils.getLocale());
		dataNotificacao.setWidth("130px");
		cbNotificacao = new Checkbox();
		cbNotificacao.getElement().setProperty("title", "Seleciona apenas atividades marcadas com a data selecionada");
		// Checking enables the date and resets it to today; unchecking clears it, and consultar
		// then sends no notification date.
		cbNotificacao.addValueChangeListener(e -> {
			if (e.getValue()) {
				dataNotificacao.setEnabled(true);
				dataNotificacao.setValue(LocalDate.now());
			} else {
				dataNotificacao.setValue(null);
				dataNotificacao.setEnabled(false);
			}
		});

		Button btnOrdenacaoAsc = UIUtils.createSmallButton("Crescente", VaadinIcon.SEARCH, "Mais Antigos primeiro");
		btnOrdenacaoAsc.setDisableOnClick(true);
		// Sets the order and reloads, because the order is applied both to the query DTO and to
		// the in-memory sort.
		btnOrdenacaoAsc.addClickListener(e -> {
			ordenacaoAsc = true;
			updateContent();
			btnOrdenacaoAsc.setEnabled(true);
		});

		Button btnOrdenacaoDesc = UIUtils.createSmallButton("Decrescente", VaadinIcon.SEARCH, "Mais Novos Primeiro");
		btnOrdenacaoDesc.setDisableOnClick(true);
		btnOrdenacaoDesc.addClickListener(e -> {
			ordenacaoAsc = false;
			updateContent();
			btnOrdenacaoDesc.setEnabled(true);
		});

		Button btnClear = UIUtils.createSmallButton(VaadinIcon.RECYCLE, "Limpar campos de pesquisa");
		// Resets the text and selection filters without reloading. The type, tag option,
		// notification date and date range are kept.
		btnClear.addClickListener(e -> {
			cbVerFila.clear();
			cbFiltroUsuario.clear();
			filterCnpj.clear();
			cbTags.clear();
			nomeCliente.clear();
			cbUsuarioTags.clear();
			cbEquipe.clear();
			fireRedFilter.setText("");
			fireGreenFilter.setText("");
		});

		// true matches the initial value of the Somente Ativos checkbox.
		povoaHierarquia(true);

		HorizontalContainer cvTag = new HorizontalContainer(cbTags, cbTagOption);
		UIUtils.setBorder(BorderStyle.SOLID, "1px", cvTag);
		container.add(new HorizontalContainer(rbTipo, cbEquipe, cbOnlyActives, cbVerFila, cbFiltroUsuario, filterCnpj,
				cvTag, cbUsuarioTags, nomeCliente, new HorizontalContainer(dataNotificacao, cbNotificacao),
				dataInicialAtualizacao, dataFinalAtualizacao, btnOrdenacaoAsc, btnOrdenacaoDesc, btnClear,
				fireGreenFilter, fireRedFilter, btnAdd), contentContainer);
		return container;
	}

	/**
	 * One hierarchy list for eu, filtered by the active flag, feeds both user combos.
	 */
	private void povoaHierarquia(Boolean value) {
		List<HierarquiaDTO> hierarquia = hierarquiaService
				.getHierarquiaDto(eu, "", value);
		cbVerFila.setItems(hierarquia);
		cbFiltroUsuario.setItems(hierarquia);
	}

	private void updateContent() {
		updateContent(null, null);
	}

	/**
	 * sla restricts every column to on-time or late activities, or none when null. A non-null kp
	 * queries only that column, and because the container is emptied first it is the only one
	 * shown. Every call in this file passes null.
	 */
	private void updateContent(PedidoSlaENUM sla, KanbanPedidos kp) {
		// An empty name is accepted, but one or two letters are rejected. All validation failures
		// return before anything is cleared, so the board keeps its previous content.
		if (nomeCliente.getValue() != null && !nomeCliente.getValue().isEmpty() && nomeCliente.getValue().length() < 3) {
			showNotification("Nome do cliente deve ter pelo menos 3 letras");
			return;
		}
		if (dataInicialAtualizacao.getValue() == null
				|| dataFinalAtualizacao.getValue() == null) {
			showNotification("Data inicial e final é obrigatória");
			return;
		}

		// Rejected when DateTimeUtil reports more than 91 days between the two dates; the default
		// 90-day range passes.
		if (DateTimeUtil.diferencaEmDias(dataInicialAtualizacao.getValue(), dataFinalAtualizacao.getValue()) > 91) {
			showNotification("Range de datas, máximo de 90 dias");
			return;
		}

		// Removes the creation dialog listener registration and forgets all known cards before the
		// columns are rebuilt.
		if (openListner != null) {
			openListner.remove();
		}
		listaCards.clear();
		// Must run before any card is built, since createCard checks each activity against this
		// set.
		listaNotificacoes = getNotificacoes();
		Set<Long> hierarquia;
		// Uses the queue user chosen in cbVerFila, or eu; the same id selects both the columns and
		// the hierarchy root.
		Long euId = (cbVerFila.getValue() == null) ? eu.getId() : cbVerFila.getValue().getEstruturaUsuarioId();
		Set<Long> el = new HashSet<>();
		for (Equipe e : cbEquipe.getValue()) {
			el.add(e.getId());
		}

		// Precedence: a chosen user wins; then IGNORAR_HIERARQUIA gives an empty set, passed as is
		// to the filter; then the permission KANBAN_VER_HIERARQUIA, any selected team, or an
		// ADMINISTRATIVO or PROPRIETARIO profile loads euId's whole hierarchy; otherwise only euId
		// itself.
		if (cbFiltroUsuario.getValue() != null) {
			hierarquia = new HashSet<>(Arrays.asList(cbFiltroUsuario.getValue().getEstruturaUsuarioId()));
		} else if (hasPermission("IGNORAR_HIERARQUIA")) {
			hierarquia = new HashSet<>();
		} else if (hasPermission("KANBAN_VER_HIERARQUIA") || !el.isEmpty() || eu.getUsuario().getPerfil().equals(UsuarioPerfilEnum.ADMINISTRATIVO) || eu.getUsuario().getPerfil().equals(UsuarioPerfilEnum.PROPRIETARIO)) {
			hierarquia = hierarquiaService.getHierarquia(euId);
		} else {
			hierarquia = new HashSet<>(Arrays.asList(euId));
		}

		contentContainer.removeAll();

		// obtem colunas
		kanbanList = kanbanPedidosService.getKanban(euId, rbTipo.getValue());
		if (kp != null) {
			consultar(kp, sla, hierarquia, el);
		} else {
			for (KanbanPedidos k : kanbanList) {
				consultar(k, sla, hierarquia, el);
			}
		}

	}

	/**
	 * Builds the filter for one stage, adds that stage's column and starts its first page load;
	 * results arrive later through createKanban. setTitle(0) resets the unread count in the title,
	 * and cards built afterwards count themselves again.
	 */
	private void consultar(KanbanPedidos kp, PedidoSlaENUM sla, Set<Long> hierarquia, Set<Long> el) {
		// Carrega as atividades de acordo com a coluna
		setTitle(0);
		Set<Long> sl = new HashSet<>();
		sl.add(kp.getPedidoEtapa().getId());
		// kanban true

		ProducaoPedidoFilter ppf = new ProducaoPedidoFilter(eu.getEstrutura(), el, hierarquia, sl,
				filterCnpj.getValue(), cbTags.getValue(), rbTipo.getValue(), cbUsuarioTags.getValue(),
				nomeCliente.getValue(),
				(cbNotificacao.getValue() && dataNotificacao.getValue() != null) ? dataNotificacao.getValue() : null,
				sla);
		ppf.setKanban(true);
		ppf.setTagOptionEnum(cbTagOption.getValue());
		ppf.setDataInicialAtualizacao(dataInicialAtualizacao.getValue());
		ppf.setDataFinalAtualizacao(dataFinalAtualizacao.getValue());

		KanbanColunaView main = createKanbanCol(kp);
		contentContainer.add(main);
		// Flex grow 0 keeps each column at its own width instead of stretching.
		contentContainer.setFlexGrow(0, main);

		KanbanListenerDTO dto = new KanbanListenerDTO();
		dto.setMain(main);
		dto.setAsc(ordenacaoAsc);
		dto.setFilter(ppf);
		dto.setKp(kp);
		dto.setPaginaAtual(0);

		// Reuses the DTO that createColumn stored on the column, so the filter and order carry
		// across pages; it only steps back from pages above 0.
		main.getBtnPrev().addClickListener(e -> {
			if (main.getDto().getPaginaAtual() > 0) {
				main.clearColumn();
				main.getTextoInicial().setText("carregando...");
				main.getTextoInicial().setVisible(true);
				main.getDto().setPaginaAtual(main.getDto().getPaginaAtual() - 1);
				pps.getProducaoByPedido(getEu(), main.getDto(), this::createKanban);
			}
		});

		// No upper bound here: stepping past the last page brings back an empty list, and
		// createColumn then shows "Sem mais itens".
		main.getBtnNext().addClickListener(e -> {
			main.clearColumn();
			main.getTextoInicial().setVisible(true);
			if (main.getDto() != null && main.getDto().getPaginaAtual() != null) {
				main.getDto().setPaginaAtual(main.getDto().getPaginaAtual() + 1);
				pps.getProducaoByPedido(getEu(), main.getDto(), this::createKanban);
			}
		});

		// Counts with the DTO built here, so the filter is the same one used for the first page.
		main.getBtnCount().addClickListener(e -> {
			main.setLabel(pps.countProducaoByPedido(getEu(), dto));
		});
		pps.getProducaoByPedido(getEu(), dto, this::createKanban);
	}

	/**
	 * Callback from the production panel service. It may run off the UI thread, so rendering goes
	 * through UI.access, and it is skipped if the view is detached; rendering errors are logged.
	 */
	public void createKanban(KanbanListenerDTO dto) {
		try {
			if (getUI().isEmpty()) {
				return;
			}
			getUI().get().access(() -> {
				try {
					createColumn(dto);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Renders one page into its column. It sets the prev button from the page number, stores the
	 * DTO on the column for paging, shows the empty text, rebinds the auto button to this page and
	 * adds the cards in sorted order.
	 */
	private void createColumn(KanbanListenerDTO dto) {

		KanbanPedidos kp = dto.getKp();
		KanbanColunaView main = dto.getMain();
		List<ProducaoPedidoDTO> lista = dto.getLista();

		if (dto.getPaginaAtual() <= 0) {
			main.getBtnPrev().setEnabled(false);
		} else {
			main.getBtnPrev().setEnabled(true);
		}

		main.setDto(dto);

		if (dto.getLista().size() <= 0) {
			main.getTextoInicial().setVisible(true);
			main.getTextoInicial().setText("Sem mais itens");
		} else {
			// The next button is enabled only when the page had items; an empty page leaves it as
			// it was.
			main.getTextoInicial().setVisible(false);
			// enable next btn
			main.getBtnNext().setEnabled(true);
		}

		// The auto button's listener is stored on the column under the Registration key and
		// replaced on each page, so only the current page's list drives auto mode.
		Registration autoRegistration = ComponentUtil.getData(main, Registration.class);
		if (autoRegistration != null) {
			autoRegistration.remove();
		}
		ComponentUtil.setData(main, Registration.class, main.getBtnAuto().addClickListener(e -> {
			if (lista.size() <= 0) {
				showNotification("Não há atividades nessa fila");
				return;
			}
			// The lambda captures lista, which is sorted in place below, so auto mode walks the
			// page in display order starting at index 0.
			indicePedido = 0;
			Pedido ped = pedidoService.getById(lista.get(this.indicePedido).getId());
			abrePedido(ped, lista);
		}));

		// Sorts by update time, newest first unless ordenacaoAsc is set.
		Collections.sort(lista, new Comparator<ProducaoPedidoDTO>() {
			@Override
			public int compare(ProducaoPedidoDTO p1, ProducaoPedidoDTO p2) {
				if (!ordenacaoAsc) {
					return p2.getDataHoraAtualizacao().compareTo(p1.getDataHoraAtualizacao());
				}
				return p1.getDataHoraAtualizacao().compareTo(p2.getDataHoraAtualizacao());
			}
		});

		LocalDateTime dataHoraAntes = null;

		for (int i = 0; i < lista.size(); i++) {

			// Each item has its own try block, so one bad item does not stop the rest of the page.
			try {
				ProducaoPedidoDTO pedido = lista.get(i);
				addCard(kp, main, pedido, dataHoraAntes);
				dataHoraAntes = pedido.getDataHoraAtualizacao();

			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * A card counts as new when it has a WhatsApp attendance id above 0 and the control service
	 * returns a non-empty result for it. A null card, filtered out by the notification checkbox,
	 * is neither shown nor recorded in listaCards.
	 */
	private void addCard(KanbanPedidos kp, KanbanColunaView main, ProducaoPedidoDTO pedido, LocalDateTime date) {
		boolean isNew = false;
		if (pedido.getWhatsappAtendimentoId() != null && pedido.getWhatsappAtendimentoId() > 0
				&& !whatsAppControleService.getNova(pedido.getWhatsappAtendimentoId()).isEmpty()) {
			isNew = true;
		}
		VerticalContainer card = createCard(pedido, eu, isNew);
		if (card != null) {
			main.addCard(card, isNew);
			KanbanViewDTO k = new KanbanViewDTO();
			k.setAtividadeId(pedido.getId());
			k.setCard(card);
			k.setColuna(main);
			k.setKp(kp);
			listaCards.add(k);
		}
	}

	/**
	 * Creates a column and makes it a drop target. The dragged card is added to this column's
	 * container, and Vaadin's add detaches it from its old parent. A stage change is saved only
	 * when the target stage differs from the DTO's stage, so dropping back on the same column
	 * calls no service.
	 */
	private KanbanColunaView createKanbanCol(KanbanPedidos kp) {
		KanbanColunaView main = new KanbanColunaView(kp);
		UIUtils.setShadow(Shadow.S, main);

		VerticalContainer kpContainer = main.create();

		DropTarget<KanbanColunaView> dropTarget = DropTarget.create(main);
		dropTarget.addDropListener(event -> {
			event.getDragSourceComponent().ifPresent(kpContainer::add);
			event.getDragData().ifPresent(data -> {
				// alterar etapa
				KanbanPedidos kpe;
				ProducaoPedidoDTO ppd = (ProducaoPedidoDTO) data;
				// The target stage comes from the data object on the container of the column that
				// got the drop.
				kpe = (KanbanPedidos) event.getComponent().getContainer().getDataObject();
				if (!kpe.getPedidoEtapa().getId().equals(ppd.getPedidoEtapaId())) {
					pedidoService.alterarEtapaPedido(ppd.getId(), kpe.getPedidoEtapa(), eu);
					// Updating the drag DTO keeps later drags of the same card comparing against
					// its new stage.
					ppd.setPedidoEtapaId(kpe.getPedidoEtapa().getId());
					for (KanbanViewDTO d : listaCards) {
						if (d.getAtividadeId().equals(ppd.getId())) {
							d.setColuna(event.getComponent());
							// altera o icone do fogo para verde
							d.getCard().getChildren().forEach(children -> {
								if (children.getId().isEmpty() || !children.getId().get().equals("footer")) {
									return;
								}
								children.getChildren().forEach(itens -> {
									if (itens.getId().isEmpty() || !itens.getId().get().equals("bFire")) {
										return;
									}
									// After a move, the SLA icon is set to green with a "No Prazo"
									// tooltip without recomputing the time.
									Icon iconFire = new Icon(VaadinIcon.FIRE);
									iconFire.setColor(Color.GREEN.getValue());
									((Button) itens).setIcon(iconFire);
									UIUtils.setTooltip("No Prazo ", (Button) itens);
								});
							});
							break;
						}
					}
				}
			});
		});
		return main;
	}

	/**
	 * Uses the picked date while the notification checkbox is ticked, and today otherwise.
	 */
	private Set<Long> getNotificacoes() {
		return this.pedidoNotificacaoService.getMarcadoByData(getEstrutura(),
				cbNotificacao.getValue() ? dataNotificacao.getValue() : LocalDate.now());
	}

	/**
	 * Builds one card with its header, info lines, SLA icon and action buttons, and makes it
	 * draggable. Returns null when the notification filter is on and the activity is not marked.
	 * On an exception it logs and returns the card as far as it was built.
	 */
	private VerticalContainer createCard(ProducaoPedidoDTO pedido, EstruturaUsuario eu, boolean isNew) {
		VerticalContainer card = new VerticalContainer();
		try {
			boolean haveNotification = haveNotificacoes(pedido);
			if (cbNotificacao.getValue() && !haveNotification) {
				return null;
			}

			UIUtils.setBorder(BorderStyle.DOTTED, "2px", card);
			// WhatsApp cards are taller to fit the number and contact lines.
			card.setHeight(pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP)?"170px":"150px");
			card.setWidth("300px");
			card.add(UIUtils.createHeader("#" + pedido.getNumeroPedido()));
			Span lblNome = UIUtils.createSmallSpan(pedido.getCpfCnpj() + " " + pedido.getNomeCliente());
			// The name line is hidden only for WhatsApp cards whose CPF/CNPJ equals the
			// estrutura's own.
			lblNome.setVisible(
					(!pedido.getCpfCnpj().equals(eu.getEstrutura().getCpfCnpj())
							|| !pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP)));
			lblNome.setMaxWidth("400px");
			Span lblData = UIUtils
					.createSmallSpan(pedido.getDataHoraAtualizacao().format(FormatDate.DATETIME_BR.toDTF()) + " "
							+ pedido.getNomeUsuario());
			Span lblTags = UIUtils.createBreakWrapSpan(pedido.getTags());
			String wNome = (pedido.getWhatsappNome() != null) ? pedido.getWhatsappNome() : "";
			String wLogin = (pedido.getWhatsLogin() != null) ? pedido.getWhatsLogin() : "";
			Span lblContato = UIUtils.createBreakWrapSpan(wNome + " " + wLogin);

			lblTags.setWidth("235px");
			UIUtils.setTextColor(TextColor.PRIMARY, lblTags);
			UIUtils.setFontSize(FontSize.XXS, lblNome, lblData, lblTags);

			VerticalLayout lay = new VerticalLayout();
			lay.setMargin(false);
			lay.setPadding(false);
			lay.setSpacing(false);
			lay.setWidthFull();
			lay.setHeightFull();
			lay.setHeight(pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP)?"100px":"80px");

			if (pedido.getLeadSistema() != null && pedido.getLeadSistema().equals(LeadTypeEnum.HOT_LEAD)) {
				Div div = new Div();
				div.getElement().setProperty("innerHTML",
						"<span style=\"color: blue;\"><b><u>Enriquecido</u></b></span>");
				div.getStyle().setTextAlign(Style.TextAlign.RIGHT);
				div.setWidth("100%"); // Define a largura da div para ocupar todo o espaço

				lay.add(div); // Adiciona a div (HTML) ao layout
			}

			if (pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP) && pedido.getWhatsappNumero() != null) {
				lay.add(UIUtils.createSmallSpan(
						pedido.getWhatsappNumero() + " " + (pedido.isWhatsappFechado() ? "Fechado" : "Aberto")));
				lay.add(lblContato);
			}

			lay.add(lblNome, lblData, lblTags);
			Scroller scroller = new Scroller(lay);
			scroller.setWidth("100%");
			card.add(scroller);

			Icon iconFire = new Icon(VaadinIcon.FIRE);
			Button bFire = UIUtils.createSmallButton(iconFire, "SLA");
			bFire.setId("bFire");

			// Verificar se o tempo é maior ou igual ao SLA
			Integer tempo = (pedido.getTempo() != null && pedido.getTempo().contains(":"))
					? Integer.valueOf(pedido.getTempo().split(":")[0])
					: 0;

			if (pedido.getTempo() != null && pedido.getSlaHoras() != null && pedido.getSlaHoras() > 0
					&& tempo >= pedido.getSlaHoras()) {
				iconFire.setColor(Color.RED.getValue());
				UIUtils.setTooltip("Fora do Prazo. SLA " + pedido.getSlaHoras() + " TEMPO " + pedido.getTempo(), bFire);
			} else if (pedido.getSlaHoras() != null) {
				iconFire.setColor(Color.GREEN.getValue());
				UIUtils.setTooltip("No Prazo. SLA " + pedido.getSlaHoras() + " TEMPO " + pedido.getTempo(), bFire);
			}

			Button bEdit = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar atividade");
			bEdit.setDisableOnClick(true);
			Button bMove = UIUtils.createSmallButton(VaadinIcon.ARROW_FORWARD, "Mover a atividade");
			Button bClip = UIUtils.createSmallButton(VaadinIcon.PAPERCLIP, "Anexos da atividade");
			Button bInfo = UIUtils.createSmallButton(VaadinIcon.INFO_CIRCLE_O, "Informações iniciais da atividade");
			bInfo.setVisible(!pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP));
			// Move is hidden, but its enabled state still follows the KANBAN_ETAPA_CHANGE
			// permission.
			bMove.setVisible(false);
			bMove.setEnabled(hasPermission("KANBAN_ETAPA_CHANGE"));
			bMove.addClickListener(e -> {
				moveEtapa(pedido, card);
			});

			Button bRecords = UIUtils.createSmallButton(VaadinIcon.RECORDS, "Movimentações da atividade");
			bRecords.addClickListener(e -> {
				Pedido ped = pedidoService.getById(pedido.getId());
				new PedidoMovimentacaoView(ped, pedidoMovimentacaoService, pedidoLogService, pedidoService);
			});

			bInfo.addClickListener(e -> {
				InformationDialog.show("Informações", pedido.getComplementos());
			});

			bClip.addClickListener(e -> {
				Pedido ped = pedidoService.getById(pedido.getId());
				new PedidoAnexoView(ped, eu, pedidoAnexoService);
			});

			Button bWhats = UIUtils.createSmallButton(VaadinIcon.COMMENTS_O, "Abrir conversa");
			bWhats.setId("btnWhats");
			bWhats.setVisible(pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP));

			// Counts the card once in the title and colours it yellow; the message listener sees
			// the colour and does not count it again.
			if (isNew) {
				bWhats.setIcon(getImageNewMessage());
				setTitle(1);
				card.setBackgroundColor(Color.LIGHTYELLOW);
			}
			// Without an attendance, opens the creation dialog, and when that closes looks up an
			// attendance for the activity and, if one exists, opens it and reloads the board. With
			// an attendance, opens the conversation directly. pedidoIdAberto is set before opening
			// so the message listener skips this card.
			bWhats.addClickListener(e -> {
				try {
					WhatsAppAtendimento wa = whatsAppAtendimentoService.getById(pedido.getWhatsappAtendimentoId());
					if (wa == null) {
						// novo atendimento
						whatsAppAtendimentoCreate.create(null, pedidoService.getById(pedido.getId()), getEu());
						// Replaces any earlier creation listener so only one is active.
						if (openListner != null) openListner.remove();
						openListner = whatsAppAtendimentoCreate.addOpenedChangeListener(op -> {
							if (!op.isOpened()) {
								bWhats.setIcon(VaadinIcon.COMMENTS_O.create());
								WhatsAppAtendimento atendimento = whatsAppAtendimentoService
										.getByPedido(pedido.getId());
								if (atendimento != null) {
									pedidoIdAberto = pedido.getId();
									whatsAppViewDialog.create(atendimento);
									// removeNewIcon lowers the title count only if the card was
									// new when it was rendered.
									removeNewIcon(bWhats, isNew);
									updateContent();
								}
							}
						});
					} else {
						pedidoIdAberto = pedido.getId();
						whatsAppViewDialog.create(wa);
						removeNewIcon(bWhats, isNew);
						UIUtils.removeBackgroundColor(card);
					}
				} catch (Exception ex) {
					logger.error(ex.getMessage());
				}
			});

			Button bCloseWhats = UIUtils.createSmallButton(VaadinIcon.CLOSE, "Fechar Atendimento");
			bCloseWhats
					.setVisible(
							pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP)
									&& pedido.getWhatsappAtendimentoId() != null && !pedido.isWhatsappFechado());

			// After confirmation, closes the attendance as the current user, hides the button and
			// reloads the board.
			bCloseWhats.addClickListener(e -> {
				ConfirmationDialog cd = new ConfirmationDialog("Fechar Atendimento",
						"Confirma fechamento do atendimento?");
				cd.getCancel().addClickListener(cancel -> {
					cd.close();
				});
				cd.getConfirm().addClickListener(conf -> {
					whatsAppAtendimentoService.fechar(
							whatsAppAtendimentoService.getById(pedido.getWhatsappAtendimentoId()), getEu(), true);
					cd.close();
					bCloseWhats.setVisible(false);
					updateContent();
				});
			});

			Button bClock = UIUtils.createSmallButton(VaadinIcon.CALENDAR_CLOCK, "Notificações da atividade");
			// The listener is added after openNotification; when the dialog closes and the
			// activity is marked for today, the button is highlighted red.
			bClock.addClickListener(e -> {
				Pedido ped = pedidoService.getById(pedido.getId());
				AtividadeNotificationView anv = new AtividadeNotificationView(pedidoNotificacaoService, ped, eu);
				anv.openNotification();
				anv.addOpenedChangeListener(op -> {
					if (!op.isOpened() && pedidoNotificacaoService.getAtividadeMarcada(pedido.getId(), LocalDate.now())) {
						e.getSource().addThemeVariants(ButtonVariant.LUMO_ERROR);
					}
				});
			});
			
			Button bContatos = UIUtils.createSmallButton(VaadinIcon.PHONE_LANDLINE, "Abrir contatos válidos do cliente");
			((Icon) bContatos.getIcon()).setColor(Color.GREEN.getValue());
			// Without an activity id there is no record to load contacts from, so the button is
			// disabled.
			bContatos.setEnabled(pedido.getId() != null);
			bContatos.addClickListener(e -> {
				Pedido ped = pedidoService.getById(pedido.getId());
				clienteContatoView.show(ped.getCliente(), ped.getId());
			});

			FooterContainer footer = new FooterContainer(bFire, bEdit, bClip, bRecords, bInfo, bClock, bWhats, bCloseWhats, bContatos);
			// The message listener and the drop listener find the card's buttons through this id.
			footer.setId("footer");
			card.add(footer);
			// Set after the yellow new-message colour, so RETORNO_FUTURO cards stay grey even when
			// new.
			if (pedido.getLeadSistema() != null && pedido.getLeadSistema().equals(LeadTypeEnum.RETORNO_FUTURO)) {
				card.setBackgroundColor(Color.GAINSBORO);
			}
			// Loads the full activity and opens it in manual mode, with no page list, so closing
			// the dialog just reloads the board.
			bEdit.addClickListener(e -> {
				Pedido ped = pedidoService.getById(pedido.getId());
				abrePedido(ped);
				bEdit.setEnabled(true);
			});

			// The DTO itself is the drag data; the drop handler casts it back and updates its
			// stage id.
			DragSource<VerticalContainer> dragSource = DragSource.create(card);
			dragSource.setDraggable(true);
			dragSource.setDragData(pedido);

			// Marked cards get a red clock. A null date means the notification checkbox is off, so
			// the mark refers to today.
			if (haveNotification) {
				bClock.addThemeVariants(ButtonVariant.LUMO_ERROR);
				if (dataNotificacao.getValue() == null) {
					bClock.getElement().setProperty("title", "Atividade marcada para tratamento HOJE");
				} else {
					bClock.getElement().setProperty("title",
							"Atividade marcada para tratamento " + dataNotificacao.getValue().format(FormatDate.DATE_BR.toDTF()));
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return card;
	}

	/**
	 * Offers every loaded column except the activity's current stage. On confirm, it moves the
	 * card component by matching stage ids on the column views, skipping any child that is not a
	 * column, then saves the change as eu.
	 */
	private void moveEtapa(ProducaoPedidoDTO pedido, VerticalContainer card) {
		ComboBox<PedidoEtapa> cbMove = new ComboBox<>("Fila");
		cbMove.setWidth("300px");
		cbMove.setItemLabelGenerator(PedidoEtapa::getNome);
		List<PedidoEtapa> etapas = new ArrayList<>();
		for (KanbanPedidos kp : kanbanList) {
			if (kp.getPedidoEtapa().getId().equals(pedido.getPedidoEtapaId())) {
				continue;
			}
			etapas.add(kp.getPedidoEtapa());
		}
		cbMove.setItems(etapas);
		Dialog d = new Dialog();
		Button btnConfirmar = UIUtils.createSmallButton("Confirmar");
		Button btnFechar = UIUtils.createSmallButton("Fechar");
		btnFechar.addClickListener(e -> d.close());
		btnConfirmar.addClickListener(e -> {
			if (cbMove.getValue() == null) {
				showNotification("Selecione uma etapa para movimentar");
				return;
			}
			contentContainer.getChildren().forEach(kc -> {
				if (!kc.getClass().equals(KanbanColunaView.class)) {
					return;
				}

				KanbanColunaView kcv = (KanbanColunaView) kc;
				KanbanPedidos kp = kcv.getKp();
				if (kp.getPedidoEtapa().getId().equals(pedido.getPedidoEtapaId())) {
					kcv.removeCard(card);
				}
				if (kp.getPedidoEtapa().getId().equals(cbMove.getValue().getId())) {
					kcv.addCard(card, false);
				}
			});
			pedidoService.alterarEtapaPedido(pedido.getId(), cbMove.getValue(), eu);
			UIUtils.showNotification("Atividade movido com sucesso");
			d.close();
		});
		d.add(new VerticalContainer(UIUtils.createHeader("Mover atividade"), cbMove,
				new FooterContainer(btnFechar, btnConfirmar)));
		d.open();
	}

	/**
	 * A null activity opens the dialog to create a new one.
	 */
	private void abrePedido(Pedido pedido) {
		abrePedido(pedido, null);
	}

	/**
	 * Each call replaces listaAutomatica. The close listener is registered only on the first call,
	 * and it always reads the current list and index. A RETORNO_FUTURO mark is cleared and saved
	 * before opening, so the card loses its grey colour on the next reload.
	 */
	private void abrePedido(Pedido pedido, List<ProducaoPedidoDTO> lista) {
		listaAutomatica = lista;
		if (atividadeRegistration == null) atividadeRegistration = atividadeView.addOpenedChangeListener(s -> {
			if (s.isOpened()) {
				return;
			}

			// Auto mode is active only when a page list was passed in; a manual open (null list)
			// just refreshes the board when the dialog closes. On each close the shared
			// indicePedido advances through the page in its sorted order, and past the last position
			// the user is asked to move to the next page instead.
			if (listaAutomatica != null && !listaAutomatica.isEmpty()
					&& this.indicePedido >= 0) {
				this.indicePedido++;
				// Example: a page of 3 opened at index 0 advances to 1 and 2 on closes, and the
				// third close reaches 3, which equals the size, so auto mode stops.
				if (this.indicePedido >= listaAutomatica.size()) {
					showNotification("Pule para a proxima pagina");
					return;
				}
				Pedido ped = pedidoService.getById(listaAutomatica.get(this.indicePedido).getId());
				// A lookup that finds nothing also ends the chain with the same message.
				if (ped == null) {
					showNotification("Pule para a proxima pagina");
				} else {
					abrePedido(ped, listaAutomatica);
				}
			} else {
				updateContent();
			}
		});

		if (pedido != null && pedido.getId() != null && pedido.getLeadSistema() != null
				&& pedido.getLeadSistema().equals(LeadTypeEnum.RETORNO_FUTURO)) {
			pedido.setLeadSistema(null);
			pedido = pedidoService.salvar(pedido);
		}

		atividadeView.create(pedido, eu, rbTipo.getValue(), produtos);
	}

	/**
	 * Linear scan of the set reloaded by updateContent; it assumes that set has already been
	 * loaded.
	 */
	private boolean haveNotificacoes(ProducaoPedidoDTO pedido) {
		for (Long pn : this.listaNotificacoes) {
			if (pn.equals(pedido.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens conversation creation for the current user and reloads the board when the dialog
	 * closes, replacing any earlier creation listener.
	 */
	private void criarWhats() {
		whatsAppAtendimentoCreate.create(getEu());
		if (openListner != null) openListner.remove();
		openListner = whatsAppAtendimentoCreate.addOpenedChangeListener(e -> {
			if (!e.isOpened()) {
				updateContent();
			}
		});
	}

	/**
	 * Builds a new Image on each call, because one component cannot be the icon of several
	 * buttons.
	 */
	private Image getImageNewMessage() {
		Image iconNewMessage = new Image();
		iconNewMessage.setSrc("images/whats.gif");
		iconNewMessage.setWidth("20px");
		iconNewMessage.setHeight("20px");
		return iconNewMessage;
	}

	/**
	 * Restores the normal icon; only cards counted as new at render time lower the title counter.
	 */
	private void removeNewIcon(Button bWhats, boolean isNew) {
		bWhats.setIcon(VaadinIcon.COMMENTS_O.create());
		if (isNew) {
			setTitle(-1);
		}
	}
	
	/**
	 * Reloaded on attach and on each type change, for the estrutura and the fixed origin po.
	 */
	private void povoaProdutos() {
		produtos = produtoService.getProdutosByOrigem(getEstrutura(), po);
	}
	
	/**
	 * Replaces any earlier listener. On close it clears pedidoIdAberto, rebuilds the board and
	 * calls monitoring(true); on open it calls monitoring(false).
	 */
	private void whatsOppenedRegistration() {
		if (whatsRegistration != null) whatsRegistration.remove();
		 whatsRegistration = whatsAppViewDialog.addOpenedChangeListener(open -> {
			if (!open.isOpened()) {
				pedidoIdAberto = null;
				updateContent();
				monitoramento(true);
			} else {
				monitoramento(false);
			}
		});
		
	}
}
