/*
 * Shows a Vaadin dialog that creates or edits an activity (a Pedido) for a client found by
 * CPF/CNPJ, with its items as cards, tags, category fields, a future-return date and many side
 * dialogs. create is the entry point and must run first: it resets the per-order state, builds the
 * two form panels through createFirstContainer and the item cards through createItensContainer,
 * then opens the dialog. Saving passes through getErros for validation and then salvar, which
 * copies the form into the Pedido, builds an HTML movement log of the changes and persists it
 * through PedidoService. Injected child dialogs report back through opened-change listeners, which
 * reload the items, the order or the client. Audio is recorded by script in the page and sent back
 * as base64 to the client-callable audioReturn.
 */
package br.com.quabedex.app.features.pedido.view.atividade;

import br.com.quabedex.app.components.AudioPlayerView;
import br.com.quabedex.app.components.ConfirmationDialog;
import br.com.quabedex.app.components.InformationDialog;
import br.com.quabedex.app.components.containers.FooterContainer;
import br.com.quabedex.app.components.containers.HorizontalContainer;
import br.com.quabedex.app.components.containers.VerticalContainer;
import br.com.quabedex.app.features.analisefatura.AnaliseFaturaFormView;
import br.com.quabedex.app.features.cliente.model.Cliente;
import br.com.quabedex.app.features.cliente.model.ClienteContatoVerficadoEnum;
import br.com.quabedex.app.features.cliente.service.ClienteAnexoService;
import br.com.quabedex.app.features.cliente.service.ClienteProdutoService;
import br.com.quabedex.app.features.cliente.service.ClienteService;
import br.com.quabedex.app.features.cliente.view.ClienteAnexoView;
import br.com.quabedex.app.features.cliente.view.ClienteContatoComp;
import br.com.quabedex.app.features.cliente.view.ClienteContatoView;
import br.com.quabedex.app.features.cliente.view.ClienteProdutoView;
import br.com.quabedex.app.features.cliente.view.ClienteTimeLineView;
import br.com.quabedex.app.features.cliente.view.form.ClienteFormView;
import br.com.quabedex.app.features.estrutura.model.EstruturaComplemento;
import br.com.quabedex.app.features.estrutura.model.EstruturaTipoEnum;
import br.com.quabedex.app.features.estrutura.model.EstruturaUsuario;
import br.com.quabedex.app.features.estrutura.service.EstruturaComplementoService;
import br.com.quabedex.app.features.estrutura.service.EstruturaSenhasService;
import br.com.quabedex.app.features.estrutura.service.EstruturaUsuarioService;
import br.com.quabedex.app.features.kanbanpedidos.model.KanbanPedidos;
import br.com.quabedex.app.features.kanbanpedidos.service.KanbanPedidosService;
import br.com.quabedex.app.features.layout.Color;
import br.com.quabedex.app.features.layout.UIUtils;
import br.com.quabedex.app.features.layout.size.FontSize;
import br.com.quabedex.app.features.layout.util.Overflow;
import br.com.quabedex.app.features.layout.util.Shadow;
import br.com.quabedex.app.features.mailing.model.Mailing;
import br.com.quabedex.app.features.mailing.service.MailingService;
import br.com.quabedex.app.features.modeloproposta.model.ModeloProposta;
import br.com.quabedex.app.features.modeloproposta.repository.ModeloPropostaRepository;
import br.com.quabedex.app.features.pedido.dto.PedidoTipoEnum;
import br.com.quabedex.app.features.pedido.model.Pedido;
import br.com.quabedex.app.features.pedido.model.PedidoAudio;
import br.com.quabedex.app.features.pedido.model.PedidoCategoria;
import br.com.quabedex.app.features.pedido.model.PedidoEtapa;
import br.com.quabedex.app.features.pedido.model.PedidoItem;
import br.com.quabedex.app.features.pedido.model.PedidoItemDados;
import br.com.quabedex.app.features.pedido.model.PedidoItemSolicitacao;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacao;
import br.com.quabedex.app.features.pedido.model.PedidoNotificacaoEnum;
import br.com.quabedex.app.features.pedido.model.PedidoOrigem;
import br.com.quabedex.app.features.pedido.model.PedidoSubCategoria;
import br.com.quabedex.app.features.pedido.model.PedidoTags;
import br.com.quabedex.app.features.pedido.repository.PedidoItemSolicitacaoRepository;
import br.com.quabedex.app.features.pedido.service.PedidoAnexoService;
import br.com.quabedex.app.features.pedido.service.PedidoAudioService;
import br.com.quabedex.app.features.pedido.service.PedidoCategoriaService;
import br.com.quabedex.app.features.pedido.service.PedidoEtapaService;
import br.com.quabedex.app.features.pedido.service.PedidoItemService;
import br.com.quabedex.app.features.pedido.service.PedidoLogService;
import br.com.quabedex.app.features.pedido.service.PedidoMovimentacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoNotificacaoService;
import br.com.quabedex.app.features.pedido.service.PedidoOrigemService;
import br.com.quabedex.app.features.pedido.service.PedidoService;
import br.com.quabedex.app.features.pedido.service.PedidoSubCategoriaService;
import br.com.quabedex.app.features.pedido.service.PedidoTagsService;
import br.com.quabedex.app.features.pedido.service.PedidoVinculoService;
import br.com.quabedex.app.features.pedido.view.DialogAlterarUsuario;
import br.com.quabedex.app.features.pedido.view.DialogVincularClaro;
import br.com.quabedex.app.features.pedido.view.DialogVincularConsultoria;
import br.com.quabedex.app.features.pedido.view.DialogVincularOi;
import br.com.quabedex.app.features.pedido.view.DialogVincularProvedor;
import br.com.quabedex.app.features.pedido.view.DialogVincularTim;
import br.com.quabedex.app.features.pedido.view.DialogVincularVivo;
import br.com.quabedex.app.features.pedido.view.PedidoAnexoView;
import br.com.quabedex.app.features.pedido.view.PedidoMovimentacaoView;
import br.com.quabedex.app.features.pessoa.PessoaView;
import br.com.quabedex.app.features.pessoa.service.PessoaService;
import br.com.quabedex.app.features.portabilidade.service.PortabilidadeConsultaService;
import br.com.quabedex.app.features.producaopainel.dto.ProducaoPedidoDTO;
import br.com.quabedex.app.features.produto.model.Produto;
import br.com.quabedex.app.features.produto.model.ProdutoCategoria;
import br.com.quabedex.app.features.produto.model.ProdutoOrigem;
import br.com.quabedex.app.features.produto.service.ProdutoCategoriaService;
import br.com.quabedex.app.features.produto.service.ProdutoService;
import br.com.quabedex.app.features.shared.service.TelefoneService;
import br.com.quabedex.app.features.trescx.TrescxGravacaoView;
import br.com.quabedex.app.features.trescx.service.TrescxChamadaService;
import br.com.quabedex.app.features.usuario.service.UsuarioHierarquiaService;
import br.com.quabedex.app.features.whatsapp.WhatsAppAtendimentoCreate;
import br.com.quabedex.app.features.whatsapp.WhatsAppViewDialog;
import br.com.quabedex.app.features.whatsapp.model.WhatsAppAtendimento;
import br.com.quabedex.app.features.whatsapp.service.WhatsAppAtendimentoService;
import br.com.quabedex.app.security.SecurityContext;
import br.com.quabedex.commons.HashUtil;
import br.com.quabedex.commons.StringUtil;
import br.com.quabedex.commons.ValidationUtil;
import br.com.quabedex.commons.datetime.FormatDate;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.MultiSelectComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dependency.JavaScript;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.shared.Registration;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * Prototype scope gives a new instance on each lookup, so each open dialog has its own per-order
 * fields. The script dependencies are loaded with the dialog. getAudio calls startRecord,
 * stopRecord and cancelRecord in the page by name, so those functions must exist there.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@JavaScript.Container({ @JavaScript("./src/audio.js"), @JavaScript(value = "https://cdn.jsdelivr.net/npm/opus-media-recorder@latest/OpusMediaRecorder.umd.js"), @JavaScript(value = "https://cdn.jsdelivr.net/npm/opus-media-recorder@latest/encoderWorker.umd.js") })
public class AtividadeView extends Dialog implements SecurityContext {

	private static final long serialVersionUID = 1L;

	@Autowired
	private PedidoService pedidoService;

	@Autowired
	private ClienteService clienteService;

	@Autowired
	private PedidoEtapaService pedidoEtapaService;

	@Autowired
	private PedidoTagsService pedidoTagsService;

	@Autowired
	private PedidoOrigemService pedidoOrigemService;

	@Autowired
	private ClienteFormView clienteFormView;

	@Autowired
	private AnaliseFaturaFormView analiseFaturaFormView;

	@Autowired
	private ModeloPropostaRepository modeloPropostaRepository;

	@Autowired
	private PessoaService pessoaService;

	@Autowired
	private ClienteAnexoService clienteAnexoService;

	@Autowired
	private PedidoNotificacaoService pedidoNotificacaoService;

	// Only passed to the movement history dialog that opens from the left panel.
	@Autowired
	private PedidoMovimentacaoService pms;

	@Autowired
	private PedidoAnexoService pedidoAnexoService;

	// Passed to the client timeline and to the user reassignment dialog.
	@Autowired
	private EstruturaUsuarioService eus;

	@Autowired
	private ClienteProdutoService clienteProdutoService;

	@Autowired
	private AtividadeStatusView atividadeStatusView;

	@Autowired
	private ClienteContatoView clienteContatoView;

	@Autowired
	private KanbanPedidosService kanbanPedidosService;

	@Autowired
	private PedidoItemSolicitacaoRepository pedidoItemSolicitacaoRepository;

	// Used once per create call to load the product categories of the current structure for the
	// item editor.
	@Autowired
	private ProdutoCategoriaService pcs;

	@Autowired
	private UsuarioHierarquiaService hierarquiaUsuario;

	@Autowired
	private PedidoLogService pedidoLogService;

	@Autowired
	private MailingService mailingService;

	@Autowired
	private AtividadeItemView atividadeItemView;

	@Autowired
	private ProdutoService produtoService;

	@Autowired
	private PedidoItemService pedidoItemService;

	@Autowired
	private PedidoVinculoService pedidoVinculoService;

	@Autowired
	private EstruturaSenhasService estruturaSenhasService;

	@Autowired
	private TrescxChamadaService trescxChamadaService;

	@Autowired
	private WhatsAppAtendimentoService whatsAppAtendimentoService;

	// An injected dialog reused across clicks. A listener added once in create reloads the order
	// whenever this dialog closes.
	@Autowired
	private WhatsAppViewDialog whatsAppViewDialog;
	// These handles keep listeners on reused, injected child dialogs from piling up. The item,
	// client and WhatsApp-view listeners are added only while the handle is null.
	// whatsCreateRegistration is removed and replaced on each WhatsApp creation, so only the
	// latest listener is left.
	private Registration whatsRegistration, itemRegistration, clienteRegistration, whatsCreateRegistration;

	@Autowired
	private WhatsAppAtendimentoCreate whatsAppAtendimentoCreate;

	@Autowired
	private PedidoAudioService pedidoAudioService;

	@Autowired
	private AudioPlayerView audioPlayerView;

	@Autowired
	private EstruturaComplementoService estruturaComplementoService;

	@Autowired
	private TelefoneService telefoneService;

	@Autowired
	private PortabilidadeConsultaService portabilidadeConsultaService;

	@Autowired
	private PedidoCategoriaService pedidoCategoriaService;

	@Autowired
	private PedidoSubCategoriaService pedidoSubCategoriaService;

	// The acting user-in-structure given to create. It is the author of saves and logs, and
	// ownership checks compare against it (observations read-only, audio delete).
	private EstruturaUsuario eu;

	// The order being shown. After each service save it is replaced by the returned instance, and
	// several child dialogs reload it by id when they close.
	private Pedido pedido;

	// Holds one card per item. Each card stores its PedidoItem as data object, which the split
	// flow reads back.
	private HorizontalContainer itensContainer;

	// Client resolved from the CPF/CNPJ field or taken from the saved order. While it is null,
	// getErros blocks saving.
	private Cliente cliente;

	// Tag choices depend on the activity type. The rbTipo listener reloads them when the type
	// changes.
	private MultiSelectComboBox<PedidoTags> cbTags;

	private ComboBox<PedidoCategoria> cbPedidoCategoria;
	private ComboBox<PedidoSubCategoria> cbPedidoSubCategoria;

	// Free-text information. It is editable and shown only while creating, and salvar stores it as
	// the order's complementos.
	private TextArea informacoes;

	// Reason text for the movement log. salvar HTML-escapes it and puts it first in the log, in
	// bold.
	private TextArea movimentacao;

	// Stored as the order's observation. It is read-only when the order belongs to another user.
	private TextArea observacoes;

	private Button btnSalvar;

	private Button btnDesmembrar;

	private Button btnFechar;

	// Ticking it makes retornoFuturo editable. salvar reads it to decide whether to schedule a
	// return, keep the current one or clear it.
	private Checkbox cbFuturo;

	private DatePicker retornoFuturo;

	private TextField compromissoMensal;

	private TextField total;

	private TextField txtVlAgregado;

	private TextField txtVlBaseAtual;

	// Set when a save, move, reassignment or split changes data that a listing should reload.
	// Callers read it through getPrecisaRefresh.
	private Boolean precisaRefresh = false;

	private Checkbox cbVendaPerdida;

	private Checkbox cbArquivar;

	private Button btnInteracao;

	private Button btnFatura;

	private Button btnProposta;

	// Current item set of the order. It is reloaded from PedidoService after every item edit,
	// delete, move or split.
	private Set<PedidoItem> itens;

	// Items chosen for a split, mapped to their detail data. The details are fetched before they
	// are deleted, and the map is reset after each split.
	private HashMap<PedidoItem, PedidoItemDados> itensDesmembramento;

	// Tag string as loaded. getErros uses it to require a tag change, and salvar re-adds its tags
	// for users without ATIVIDADE_TAG_CHANGE.
	private String tagsOriginais;

	private RadioButtonGroup<PedidoTipoEnum> rbTipo;

	// Type passed to create. It presets the radio for new orders, and the client responsibility
	// check uses it while the radio is empty.
	private PedidoTipoEnum tipoDefault;

	private TextField cpfCnpj;

	private Span lblCliente;

	private TextField txtUsuario;

	private Button btnInserir;

	private TextField tfEtapa;

	private Button bUser;

	private Button bMove;

	private Button bStatus;

	private Button bAnchor;

	private Button bChangeCnpj;

	// Active request types for the structure type, loaded once per create and handed to the item
	// editor.
	private List<PedidoItemSolicitacao> solicitacoes;

	// Product categories of the structure, loaded once per create and handed to the item editor.
	private List<ProdutoCategoria> listaCategoria;

	// Products offered in the item editor. They come from the caller, or from the current origin
	// when the caller passes none.
	private List<Produto> produtos;

	// Product origin used to load products. For an existing order it is set from the name of the
	// order's origin.
	private ProdutoOrigem po = ProdutoOrigem.NEOCRM;

	// Baseline tag string that salvar compares against the combo to detect a tag change. It is
	// blanked when the tags are shown as read-only text.
	private String tagsAnteriores;

	private VerticalContainer firstContainer;

	// Becomes true once the save button passes validation and saves. Callers read it through
	// getAcaoSalvar.
	private Boolean acaoSalvar = false;

	// When true, archiving, lost sale or a future return also need a movement reason and a new tag
	// (see getErros).
	private Boolean obrigaTagRetornoFuturo = false;

	// Whether the browser is recording. The record button flips it, and cancelling clears it.
	private boolean gravando;

	private Icon redMic;

	private Icon normalMic;

	private Grid<PedidoAudio> gridAudio;

	private Button btnAudioCancel;

	private Button btnAudio;

	private ClienteContatoComp clienteContatoComp;

	// Settings of the structure: labels for the category fields, whether those fields are
	// required, and whether a tag is required for a future return.
	private EstruturaComplemento complEstrutura;

	@Override
	protected void onDetach(DetachEvent detachEvent) {
		super.onDetach(detachEvent);
	}

	public Boolean getAcaoSalvar() {
		return acaoSalvar;
	}

	// Setting the value fires the CPF/CNPJ listener built in createFirstContainer. That listener
	// strips non-digits, validates the document and resolves the client, so create must have run
	// first.
	public void setCnpj(String cnpj) {
		cpfCnpj.setValue(cnpj);
	}

	// Passes a null product list, so create loads products by origin.
	public void create(Pedido ped, EstruturaUsuario eu, PedidoTipoEnum td) {
		create(ped, eu, td, null);
	}

	// Builds and opens the whole dialog for a new order (ped null) or an existing one, and returns
	// this. The Criar button calls it again on this same instance with the saved order, so every
	// per-order field is reset here.
	public AtividadeView create(Pedido ped, EstruturaUsuario eu, PedidoTipoEnum td, List<Produto> listaProduto) {
		// Loaded first because createFirstContainer, getErros and setObrigacaoRetornoFuturo all
		// read these settings.
		complEstrutura = estruturaComplementoService.getComplementos(eu.getEstrutura());
		this.produtos = listaProduto;
		this.gravando = false;
		acaoSalvar = false;
		firstContainer = new VerticalContainer();
		this.tipoDefault = td;
		this.eu = eu;
		this.pedido = ped;
		redMic = VaadinIcon.MICROPHONE.create();
		redMic.setColor(Color.RED.getValue());
		normalMic = VaadinIcon.MICROPHONE.create();
		// Built here, before createFirstContainer, because that method places it in the CPF row
		// and enables it for saved orders.
		bChangeCnpj = UIUtils.createSmallButton(VaadinIcon.EXCHANGE, "Alterar Cpf/cnpj da atividade");
		bChangeCnpj.setEnabled(false);
		bChangeCnpj.setVisible(false);
		bChangeCnpj.addClickListener(e -> {
			if (hasPermission("ALTERAR_CNPJ_ATIVIDADE")) {
				changeCnpj();
			} else {
				UIUtils.showNotification("Você não tem permissão para alterar CPFCNPJ da atividade");
			}
		});
		// For a new order this returns without touching the flag. For a saved order it combines
		// the structure setting with the order's stage.
		setObrigacaoRetornoFuturo();
		setCloseOnOutsideClick(false);
		// Clears the components left by an earlier create call, since the dialog is rebuilt from
		// scratch each time.
		removeChildrens();
		this.getElement().getStyle().set("margin", "0px");
		// Added only once per instance. When the WhatsApp conversation closes, the order is
		// reloaded by id so fields changed there are seen.
		if (whatsRegistration == null) whatsRegistration = whatsAppViewDialog.addOpenedChangeListener(e -> {
			if (!e.isOpened()) {
				if (pedido.getId() != null) {
					pedido = pedidoService.getById(pedido.getId());
				}
			}
		});
		clienteContatoComp = new ClienteContatoComp(telefoneService, portabilidadeConsultaService);
		// Loaded per call because the structure comes from the security context of the current
		// user.
		solicitacoes = pedidoItemSolicitacaoRepository.findByEstruturaTipoAndAtivo(getEstrutura().getEstruturaTipo(), true);
		listaCategoria = pcs.getByEstrutura(getEstrutura());
		precisaRefresh = false;
		setMaxWidth("850px");
		setHeight("98%");
		rbTipo = new RadioButtonGroup<PedidoTipoEnum>();
		rbTipo.setItems(PedidoTipoEnum.values());
		UIUtils.setFontSize(FontSize.XXS, rbTipo);
		// A new order starts with the structure's activity origin, the creating user, a zero total
		// and today's dates. The type defaults to COMERCIAL when no default is given.
		if (pedido == null) {
			cliente = null;
			pedido = new Pedido();
			pedido.setPedidoOrigem(pedidoOrigemService.getOrigemAtividade(getEstrutura()));
			pedido.setEstruturaUsuario(eu);
			pedido.setTotal(BigDecimal.ZERO);
			pedido.setDataCadastro(LocalDate.now());
			pedido.setDataHoraAtualizacao(LocalDateTime.now());
			rbTipo.setValue(tipoDefault == null ? PedidoTipoEnum.COMERCIAL : tipoDefault);
			itens = new HashSet<>();
			tagsOriginais = "";
		} else {
			// definir qual origem de acordo com o pedido
			po = ProdutoOrigem.getByName(pedido.getPedidoOrigem().getNome());
			// For an existing order the type is fixed. The radio is hidden but still set, because
			// tag lists, button states and validation read its value.
			itens = pedidoService.getItens(pedido);
			rbTipo.setVisible(false);
			rbTipo.setValue(pedido.getPedidoTipo());
			tagsOriginais = pedido.getTags();
		}
		// Falls back to the products of the current origin only when the caller supplied none or
		// an empty list.
		if (produtos == null || produtos.isEmpty()) {
			produtos = produtoService.getProdutosByOrigem(getEstrutura(), po);
		}
		itensDesmembramento = new HashMap<>();
		// Builds every form field. It must come before changeButtons, getErros and salvar, which
		// read the checkboxes and combos created there.
		createFirstContainer();
		itensContainer = new HorizontalContainer();
		itensContainer.setWidthFull();
		createItensContainer();
		btnInserir = UIUtils.createSmallButton("Produto", VaadinIcon.PLUS);
		// Produto is enabled for a saved order whose stage is editable, or for any order when the
		// user has ATIVIDADE_MOVER_NAO_EDITAVEIS.
		btnInserir.setEnabled(
				(pedido.getId() != null && pedido.getPedidoEtapa().isEditavel()) || hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
		btnDesmembrar = UIUtils.createSmallButton("Desmembrar", VaadinIcon.ROAD_BRANCH);
		btnDesmembrar.addClickListener(e -> habilitaDesmembramento(e));
		// Splitting is offered only on saved COMERCIAL orders, to users with
		// ATIVIDADE_DESMEMBRAMENTO.
		btnDesmembrar.setVisible(hasPermission("ATIVIDADE_DESMEMBRAMENTO") && pedido.getId() != null && pedido.getPedidoTipo().equals(PedidoTipoEnum.COMERCIAL));
		// The caption also sets the mode: the click handler compares it with "Criar" to choose
		// between create-and-reopen and save-and-close.
		btnSalvar = UIUtils.createSmallButton((pedido.getId() == null ? "Criar" : "Salvar"), VaadinIcon.INBOX);
		// The button disables itself on click to block a double submit, so every path that keeps
		// the dialog open has to re-enable it.
		btnSalvar.setDisableOnClick(true);
		if (pedido.getPedidoEtapa() != null) {
			// Once a stage exists, a stage that is not editable disables both Salvar and Produto
			// unless the user has ATIVIDADE_MOVER_NAO_EDITAVEIS.
			btnSalvar.setEnabled(pedido.getPedidoEtapa().isEditavel() || hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
			btnInserir.setEnabled(pedido.getPedidoEtapa().isEditavel() || hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
		}
		btnFechar = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
		btnFechar.addClickListener(e -> {
			this.close();
		});
		btnSalvar.addClickListener(e -> {
			String erros = getErros();
			// Errors are shown together in one notification, and nothing is saved.
			if (!erros.isBlank()) {
				UIUtils.showNotification(erros);
				btnSalvar.setEnabled(true);
				return;
			}
			acaoSalvar = true;
			if (btnSalvar.getText().equals("Criar")) {
				// Creating saves, then rebuilds the same dialog around the saved order, which
				// switches it to edit mode (caption Salvar, header with number).
				create(salvar(), eu, td);
				precisaRefresh = true;
				UIUtils.showNotification("Atividade criada com sucesso");
				btnSalvar.setEnabled(true);
			} else {
				// Editing saves and closes. precisaRefresh and acaoSalvar stay readable by the
				// caller afterwards.
				salvar();
				this.close();
			}
		});
		FooterContainer footer = new FooterContainer();
		footer.add(btnInserir, btnDesmembrar, btnFechar, btnSalvar);
		btnInserir.addClickListener(e -> {
			// Items need an order id, so they can only be added after the first save.
			if (pedido == null || pedido.getId() == null) {
				UIUtils.showNotification("Primeiro precisa criar o pedido para inserir itens");
				return;
			}
			// The same handle is shared with the edit button on every card, so only one close
			// listener exists. It reloads the items, rebuilds the cards and refreshes the totals.
			if (itemRegistration == null) itemRegistration = atividadeItemView.addOpenedChangeListener(close -> {
				if (!close.isOpened()) {
					itens = pedidoService.getItens(pedido);
					createItensContainer();
					setTotal();
				}
			});
			atividadeItemView.create(pedido, new PedidoItem(), listaCategoria, solicitacoes, produtos);
		});
		// Form content scrolls vertically while the footer stays below the scroller.
		Scroller scroller = new Scroller();
		scroller.setWidth("100%");
		scroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
		scroller.getStyle().set("padding", "0px").set("margin", "0px");
		VerticalContainer lay = new VerticalContainer();
		lay.setWidthFull();
		lay.setMaxWidth("850px");
		lay.setHeight("100%");
		lay.setAlignItems(FlexComponent.Alignment.CENTER);
		VerticalContainer s = new VerticalContainer();
		s.addClassName("items-center");
		// For a new order the header has no number and the type radio is not added, so the type
		// stays at the value set above.
		if (pedido.getId() == null) {
			this.add(UIUtils.createHeader("Atividade"));
			s.add(firstContainer, itensContainer);
		} else {
			this.add(UIUtils.createHeader("Atividade " + pedido.getPedidoTipo().name() + " #" + pedido.getNumero()));
			s.add(rbTipo, firstContainer, UIUtils.createHeader("Itens da Atividade"), itensContainer);
		}
		scroller.setContent(s);
		lay.add(scroller);
		lay.add(footer);
		this.add(lay);
		// changeButtons runs after opening, once all fields exist. rbTipo always has a value here,
		// because both branches above set it.
		this.open();
		changeButtons();
		return this;
	}

	// Builds the left panel (client row, tags, stage, categories, future return, lost sale and
	// archive, action buttons) and the right panel (order information or editable text,
	// observations, audio, totals). It places them side by side above the movement text. It reads
	// pedido, rbTipo, complEstrutura and bChangeCnpj, which create sets first.
	private void createFirstContainer() {
		firstContainer.removeAll();
		firstContainer.setId("firstContainer");
		firstContainer.setMaxWidth("850px");
		firstContainer.setWidthFull();
		VerticalContainer box1 = new VerticalContainer();
		box1.setId("createFirstContainer-box1");
		box1.setWidth("100%");
		Scroller scroller = new Scroller(box1);
		cpfCnpj = UIUtils.createTextField("CPF-CNPJ");
		// Accepts 11 to 20 characters. Any non-digit is stripped by the value listener below.
		cpfCnpj.setMinLength(11);
		cpfCnpj.setMaxLength(20);
		cpfCnpj.setWidth("125px");
		lblCliente = UIUtils.createBreakWrapSpan("");
		txtUsuario = new TextField("Usuário Atividade");
		txtUsuario.setReadOnly(true);
		txtUsuario.setWidthFull();
		// The client buttons stay hidden until a client has resolved, and the CPF listener hides
		// them again on every change.
		Button btnCliente = UIUtils.createSmallButton(VaadinIcon.USERS, "Abrir cadastro de Clientes");
		btnCliente.setVisible(false);
		btnCliente.addClickListener(e -> {
			if (cliente == null) {
				UIUtils.showNotification("Informe o CNPJ para abrir o cadastro de clientes.");
				return;
			}
			clienteFormView.create(cliente, pedido.getId());
			// Added once per instance after the first open. On close, the client is reloaded by id
			// so edits made in the form show here.
			if (clienteRegistration == null) clienteRegistration = clienteFormView.addOpenedChangeListener(open -> {
				if (!open.isOpened()) {
					cliente = clienteService.getById(cliente.getId());
				}
			});
		});
		Button bClip = UIUtils.createSmallButton(VaadinIcon.PAPERCLIP, "Anexos do Clientes");
		bClip.setEnabled(this.hasPermission("CLIENTE_ANEXO_VIEW"));
		bClip.setVisible(false);
		bClip.addClickListener(e -> new ClienteAnexoView(cliente, getEu(), clienteAnexoService));
		Button bPessoaCliente = UIUtils.createSmallButton(VaadinIcon.GROUP, "Pessoas do Cliente");
		bPessoaCliente.setVisible(false);
		bPessoaCliente.addClickListener(e -> {
			PessoaView pessoaView = new PessoaView(pessoaService, cliente, clienteService);
			// A new people dialog is built on each click, so its listener is per dialog. It
			// reloads the client when that dialog closes.
			pessoaView.addOpenedChangeListener(ex -> {
				if (!ex.isOpened()) {
					cliente = clienteService.getById(cliente.getId());
				}
			});
		});
		Button btnTimeline = UIUtils.createSmallButton(VaadinIcon.TIMER, "Timeline do Cliente");
		btnTimeline.setEnabled(hasPermission("CLIENTE_TIME_LINE"));
		btnTimeline.setVisible(false);
		btnTimeline.addClickListener(e -> {
			// Checks the permission again at click time, and the service must also allow extra
			// data for this user and client.
			if (hasPermission("CLIENTE_TIME_LINE") && clienteService.permiteAbrirDadosExtras(eu, cliente)) {
				ClienteTimeLineView tl = new ClienteTimeLineView(cliente, pedidoService, eus, this);
				tl.createContent();
				tl.getCloseButton().addClickListener(close -> tl.close());
			} else {
				UIUtils.showNotification("Você não tem permissão para acessar essa funcionalidade");
			}
		});
		Button btnContatos = UIUtils.createSmallButton(VaadinIcon.PHONE_LANDLINE, "Contatos Válidos do cliente");
		((Icon) btnContatos.getIcon()).setColor(Color.GREEN.getValue());
		// Enabled only for saved orders, because the contact view is given the order id.
		btnContatos.setEnabled(pedido.getId() != null);
		btnContatos.setVisible(false);
		btnContatos.addClickListener(e -> clienteContatoView.show(cliente, pedido.getId()));
		Button btnProdutos = UIUtils.createSmallButton(VaadinIcon.CART, "Produtos do Cliente");
		btnProdutos.setVisible(false);
		btnProdutos.setEnabled(this.hasPermission("CLIENTE_PRODUTO_VIEW"));
		btnProdutos.addClickListener(e -> new ClienteProdutoView(cliente, getEu(), clienteProdutoService));
		// A saved order keeps its client. The field is read-only, and the document can only be
		// changed through bChangeCnpj with ALTERAR_CNPJ_ATIVIDADE.
		if (pedido.getId() != null) {
			cliente = pedido.getCliente();
			cpfCnpj.setValue(pedido.getCliente().getCpfCnpj());
			cpfCnpj.setReadOnly(true);
			bChangeCnpj.setEnabled(hasPermission("ALTERAR_CNPJ_ATIVIDADE"));
		}
		cpfCnpj.addValueChangeListener(e -> {
			// Any non-digit triggers a rewrite with digits only, for example "12.345" becomes
			// "12345". That rewrite fires this listener again with the clean value, so the rest
			// runs once.
			if (!StringUtil.numbersOnly(e.getValue()).equals(e.getValue())) {
				cpfCnpj.setValue(StringUtil.numbersOnly(e.getValue()));
				return;
			}
			// The client label, user and buttons are cleared before validation, so an invalid or
			// refused document leaves no client UI visible.
			this.lblCliente.setText("");
			this.txtUsuario.setValue("");
			btnCliente.setVisible(false);
			bChangeCnpj.setVisible(false);
			bPessoaCliente.setVisible(false);
			btnTimeline.setVisible(false);
			btnProdutos.setVisible(false);
			bClip.setVisible(false);
			if (!ValidationUtil.isValidCnpjAndCpf(e.getValue())) {
				UIUtils.showNotification("CPF-CNPJ Inválidos");
				return;
			}
			// Resolves the client for the document through the service, using the current user.
			cliente = clienteService.getAndCreateCliente(this.getEu(), e.getValue());
			// Uses the radio's type, or the default while the radio is empty. The
			// ATIVIDADE_CRIAR_MESMO_ENCARTEIRADO flag is passed to the service, and a refusal
			// clears the client.
			if (!clienteService.souResponsavel(cliente, eu, rbTipo.getValue() == null ? tipoDefault : rbTipo.getValue(),
					hasPermission("ATIVIDADE_CRIAR_MESMO_ENCARTEIRADO"))) {
				cliente = null;
				UIUtils.showNotification("Você não está na lista de responsáveis deste cliente.");
				return;
			}
			setNomeCliente();
			btnCliente.setVisible(true);
			bChangeCnpj.setVisible(true);
			bPessoaCliente.setVisible(true);
			btnTimeline.setVisible(true);
			btnProdutos.setVisible(true);
			bClip.setVisible(true);
			txtUsuario.setValue(pedido == null ? this.getEu().getUsuario().getNome() : pedido.getEstruturaUsuario().getUsuario().getNome());
		});
		txtUsuario.setValue(pedido == null ? this.getEu().getUsuario().getNome() : pedido.getEstruturaUsuario().getUsuario().getNome());
		Span lblTags = UIUtils.createBreakWrapSpan("");
		lblTags.setWidthFull();
		cbTags = new MultiSelectComboBox<>("Tags", pedidoTagsService.getTags(getEstrutura(), rbTipo.getValue()));
		cbTags.setWidth("100%");
		tagsAnteriores = pedido.getTags();
		// Existing tags appear as plain text with an empty combo for users without
		// ATIVIDADE_TAG_CHANGE. Users with the permission get the matching tags preselected in the
		// combo.
		if (pedido.getTags() != null && !pedido.getTags().isBlank()) {
			if (!hasPermission("ATIVIDADE_TAG_CHANGE")) {
				lblTags.setText(pedido.getTags());
				tagsAnteriores = "";
			} else {
				cbTags.setValue(pedidoTagsService.getTags(getEstrutura(), rbTipo.getValue(), pedido.getTags()));
			}
		}
		cbTags.setItemLabelGenerator(PedidoTags::getTagAndCategoria);
		// Labels for the category fields come from the structure settings, so each structure can
		// name them.
		cbPedidoCategoria = new ComboBox(complEstrutura.getNomeCampoCategoria());
		cbPedidoCategoria.setWidth("100%");
		cbPedidoCategoria.setItems(pedidoCategoriaService.getByEstruturaAndAtivo(getEstrutura(), true));
		cbPedidoCategoria.setItemLabelGenerator(PedidoCategoria::getNome);
		if (pedido.getPedidoCategoria() != null) {
			cbPedidoCategoria.setValue(pedido.getPedidoCategoria());
		}
		cbPedidoSubCategoria = new ComboBox(complEstrutura.getNomeCampoSubCategoria());
		cbPedidoSubCategoria.setWidth("100%");
		cbPedidoSubCategoria.setItems(pedidoSubCategoriaService.getByEstruturaAndAtivo(getEstrutura(), true));
		cbPedidoSubCategoria.setItemLabelGenerator(PedidoSubCategoria::getNome);
		if (pedido.getPedidoSubCategoria() != null) {
			cbPedidoSubCategoria.setValue(pedido.getPedidoSubCategoria());
		}
		tfEtapa = UIUtils.createTextField("Etapa");
		tfEtapa.setWidth("98%");
		if (pedido.getPedidoEtapa() != null) {
			tfEtapa.setValue(pedido.getPedidoEtapa().getNome());
		}
		tfEtapa.setReadOnly(true);
		retornoFuturo = new DatePicker();
		retornoFuturo.setLabel("Retorno Futuro");
		retornoFuturo.setValue((pedido.getDataRetornoFuturo() != null) ? pedido.getDataRetornoFuturo() : null);
		retornoFuturo.setLocale(UIUtils.getLocale());
		retornoFuturo.setReadOnly(true);
		cbFuturo = new Checkbox();
		if (pedido.getDataRetornoFuturo() != null) {
			cbFuturo.setValue(true);
		}
		// Ticking opens the date for editing and sets it to tomorrow, the earliest date getErros
		// accepts. Unticking locks the date and clears it.
		cbFuturo.addValueChangeListener(e -> {
			if (e.getValue()) {
				retornoFuturo.setReadOnly(false);
				retornoFuturo.setValue(LocalDate.now().plusDays(1));
			} else {
				retornoFuturo.setReadOnly(true);
				retornoFuturo.setValue(null);
			}
		});
		// A type change reloads the tag options. The components touched here are created further
		// down, but the listener only fires after this method returns.
		rbTipo.addValueChangeListener(e -> {
			cbTags.setItems(pedidoTagsService.getTags(getEstrutura(), e.getValue()));
			if (pedido.getId() == null) {
				cbVendaPerdida.setVisible(false);
				cbArquivar.setVisible(false);
				btnInteracao.setVisible(false);
				return;
			}
			changeButtons();
		});
		compromissoMensal = new TextField("Comp Mensal");
		compromissoMensal.setWidth("40%");
		compromissoMensal.setReadOnly(true);
		txtVlBaseAtual = new TextField("Vl Base Atual");
		txtVlBaseAtual.setWidth("40%");
		txtVlBaseAtual.setReadOnly(true);
		txtVlAgregado = new TextField("Vl Agregado");
		txtVlAgregado.setWidth("40%");
		txtVlAgregado.setReadOnly(true);
		total = new TextField("Total Atividade");
		total.setWidth("50%");
		total.setReadOnly(true);
		// Returns at once for unsaved orders, leaving the total fields empty.
		setTotal();
		Button bClock = UIUtils.createSmallButton(VaadinIcon.CALENDAR_CLOCK, "Notificações da atividade(Agenda)");
		bClock.setEnabled(pedido.getId() != null);
		bClock.addClickListener(e -> {
			AtividadeNotificationView anv = new AtividadeNotificationView(pedidoNotificacaoService, pedido, this.getEu());
			anv.openNotification();
		});
		Button bClipPedido = UIUtils.createSmallButton(VaadinIcon.PAPERCLIP, "ANEXOS DA ATIVIDADE");
		bClipPedido.setEnabled(this.hasPermission("PEDIDO_ANEXOS_VIEW"));
		bClipPedido.setVisible(pedido.getId() != null);
		bClipPedido.addClickListener(e -> new PedidoAnexoView(pedido, this.eu, pedidoAnexoService));
		Button bGravacao = UIUtils.createSmallButton(VaadinIcon.MICROPHONE, "(3CX)GRAVAÇÕES DA ATIVIDADE");
		bGravacao.setEnabled(hasPermission("TRESCX_GRAVACOES_VIEW"));
		bGravacao.setVisible(pedido.getId() != null);
		bGravacao.addClickListener(e -> new TrescxGravacaoView(pedido, trescxChamadaService, audioPlayerView));
		Button bMovPedido = UIUtils.createSmallButton(VaadinIcon.RECORDS, "MOVIMENTAÇÃO DA ATIVIDADE");
		bMovPedido.setVisible(pedido.getId() != null);
		bMovPedido.addClickListener(e -> new PedidoMovimentacaoView(pedido, pms, pedidoLogService, pedidoService));
		bUser = UIUtils.createSmallButton(VaadinIcon.USER, "Encaminhar atividade para usuário");
		bUser.setVisible(pedido.getId() != null);
		bUser.addClickListener(e -> encarteirar());
		bMove = UIUtils.createSmallButton(VaadinIcon.ARROW_FORWARD, "Mover a atividade");
		bMove.setVisible(pedido.getId() != null);
		bMove.addClickListener(e -> moveEtapa(pedido));
		bStatus = UIUtils.createSmallButton(VaadinIcon.CLOCK, "Movimentações de Status");
		bStatus.setVisible(pedido.getId() != null);
		bStatus.addClickListener(e -> {
			atividadeStatusView.create(pedido);
		});
		bAnchor = UIUtils.createSmallButton(VaadinIcon.ANCHOR, "Vincular atividade com operadora");
		// Shown only for telephony structures. The click opens the link dialog for the structure
		// type, and other types do nothing.
		bAnchor.setVisible(pedido.getId() != null && isTelefonia());
		bAnchor.setEnabled(pedido.getId() != null && pedido.getPedidoEtapa().isEditavel());
		bAnchor.addClickListener(e -> {
			if (getTipoEstrutura().equals(EstruturaTipoEnum.VIVO)) {
				DialogVincularVivo dv = new DialogVincularVivo(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dv.create();
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.CLARO)) {
				DialogVincularClaro dv = new DialogVincularClaro(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dv.create();
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.TIM)) {
				DialogVincularTim dt = new DialogVincularTim(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dt.create();
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.OI)) {
				DialogVincularOi doi = new DialogVincularOi(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				doi.create();
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.CONSULTORIA)) {
				DialogVincularConsultoria dc = new DialogVincularConsultoria(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dc.create();
			} else if (getTipoEstrutura().equals(EstruturaTipoEnum.PROVEDOR)) {
				DialogVincularProvedor dvp = new DialogVincularProvedor(pedido, getEu(), pedidoVinculoService, estruturaSenhasService);
				dvp.create();
			}
		});
		// Must come after bUser, bMove and bAnchor are built, because it sets their enabled state.
		controlaBotoes();
		HorizontalContainer h = new HorizontalContainer(cpfCnpj, bChangeCnpj, btnCliente, bPessoaCliente, bClip, btnTimeline, btnProdutos, btnContatos);
		h.setSpacing(false);
		box1.add(h, lblCliente);
		// The owner field is shown only for saved orders.
		if (pedido.getId() != null) {
			box1.add(txtUsuario);
		}
		cbVendaPerdida = new Checkbox("Venda perdida");
		cbVendaPerdida.setVisible(pedido.getId() != null);
		// Unticking needs no confirmation. Cancelling the dialog unticks the box, and confirming
		// only closes it, because the stage change happens in salvar.
		cbVendaPerdida.addValueChangeListener(e -> {
			if (!e.getValue()) {
				return;
			}
			ConfirmationDialog cd = new ConfirmationDialog("Venda perdida", "Confirma Venda perdida?\nInforme um motivo e selecione uma #tag e clique em salvar");
			cd.getCancel().addClickListener(cancel -> {
				cbVendaPerdida.setValue(false);
				cd.close();
			});
			cd.getConfirm().addClickListener(conf -> {
				cd.close();
			});
		});
		cbArquivar = new Checkbox("Arquivar");
		cbArquivar.setVisible(pedido.getId() != null);
		cbArquivar.setEnabled((pedido.getId() != null && pedido.getPedidoEtapa().isEditavel()) || hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
		// Works like the lost-sale checkbox: the archive stage is applied only in salvar, and
		// cancelling unticks the box.
		cbArquivar.addValueChangeListener(e -> {
			if (!e.getValue()) {
				return;
			}
			ConfirmationDialog cd = new ConfirmationDialog("Arquivamento?", "Confirma Arquivamento?\nInforme um motivo e selecione uma #tag e clique em salvar");
			cd.getCancel().addClickListener(cancel -> {
				cbArquivar.setValue(false);
				cd.close();
			});
			cd.getConfirm().addClickListener(confirm -> {
				cd.close();
			});
		});
		btnInteracao = UIUtils.createSmallButton("Registrar Interacao com Cliente");
		// rbTipo always has a value here, because create sets it before calling this method.
		btnInteracao.setVisible(pedido.getId() != null && rbTipo.getValue().equals(PedidoTipoEnum.COMERCIAL));
		btnInteracao.addClickListener(e -> interacaoCliente());
		box1.add(lblTags, cbTags, tfEtapa);
		informacoes = new TextArea("Informações");
		informacoes.setHeight("490px");
		informacoes.setWidth("98%");
		// Complementos are stored with <BR> tags. They are turned into line breaks
		// (case-insensitive) for editing, and literal "null" text is removed.
		informacoes.setValue(pedido.getComplementos() == null ? "" : pedido.getComplementos().replaceAll("(?i)<BR>", "\n").replace("null", ""));
		btnProposta = UIUtils.createSmallButton("Proposta", VaadinIcon.CALENDAR_BRIEFCASE);
		btnProposta.setVisible(pedido.getId() != null);
		btnProposta.addClickListener(e -> enviarProposta());
		Button bWhats = UIUtils.createSmallButton(VaadinIcon.COMMENTS_O, "Abrir conversa");
		bWhats.setId("btnWhats");
		// The conversation button exists only for WHATSAPP-type orders.
		bWhats.setVisible(pedido.getId() != null && pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP));
		bWhats.addClickListener(e -> {
			try {
				// With no conversation yet, the creation dialog opens, and on its close the
				// conversation is looked up again and shown. The previous close listener is
				// removed first, so repeated clicks leave only one.
				WhatsAppAtendimento wa = whatsAppAtendimentoService.getByPedido(pedido.getId());
				if (wa == null) {
					whatsAppAtendimentoCreate.create(null, pedido, this.getEu());
					if (whatsCreateRegistration != null) whatsCreateRegistration.remove();
					whatsCreateRegistration = whatsAppAtendimentoCreate.addOpenedChangeListener(op -> {
						if (!op.isOpened()) {
							bWhats.setIcon(VaadinIcon.COMMENTS_O.create());
							WhatsAppAtendimento atendimento = whatsAppAtendimentoService.getByPedido(pedido.getId());
							if (atendimento != null) {
								whatsAppViewDialog.create(atendimento);
							} else {
								UIUtils.showNotification("ERRO: Não localizei o atendimento");
							}
						}
					});
				} else {
					bWhats.setIcon(VaadinIcon.COMMENTS_O.create());
					whatsAppViewDialog.create(wa);
				}
			} catch (Exception ex) {
				UIUtils.showNotification(ex.getMessage());
			}
		});
		btnFatura = UIUtils.createSmallButton("Fatura", VaadinIcon.INVOICE);
		// Invoice import is offered only for saved telephony orders that are neither WhatsApp-type
		// nor in a provider structure.
		btnFatura.setVisible(pedido.getId() != null && isTelefonia() && !pedido.getPedidoTipo().equals(PedidoTipoEnum.WHATSAPP) && !isProvedor());
		btnFatura.addClickListener(e -> {
			Dialog d = new Dialog();
			d.setWidth("600px");
			d.removeAll();
			d.add(UIUtils.createHeader("Inserir itens a partir de uma Fatura"));
			// The form is an injected, reused bean, so the order is set before building its
			// content each time.
			analiseFaturaFormView.setPedido(pedido);
			d.add(analiseFaturaFormView.create());
			Button close = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
			close.addClickListener(ex -> d.close());
			d.add(new FooterContainer(close));
			d.open();
			// When the invoice dialog closes, the order and its items are reloaded and the cards
			// rebuilt.
			d.addOpenedChangeListener(closeEv -> {
				if (!closeEv.isOpened()) {
					if (pedido.getId() != null) {
						pedido = pedidoService.getById(pedido.getId());
						itens = pedidoService.getItens(pedido);
						createItensContainer();
					}
				}
			});
		});
		movimentacao = new TextArea("Movimentação");
		movimentacao.setWidthFull();
		movimentacao.setHeight("100px");
		observacoes = new TextArea("Observações");
		observacoes.setWidth("98%");
		observacoes.setHeight("170px");
		// Read-only only when the order has an owner different from the current user.
		observacoes.setReadOnly(pedido.getEstruturaUsuario() != null && !pedido.getEstruturaUsuario().equals(getEu()));
		Icon cancel = VaadinIcon.TRASH.create();
		cancel.setColor(Color.RED.getValue());
		btnAudioCancel = UIUtils.createSmallButton(cancel, "Cancelar audio");
		btnAudioCancel.setVisible(false);
		btnAudio = UIUtils.createSmallButton(normalMic, "Gravar audio");
		//CONTAINER DA DIREITA
		VerticalContainer containerDireita = new VerticalContainer();
		containerDireita.setWidth("330px");
		UIUtils.setShadow(Shadow.XS, containerDireita);
		// A saved order shows read-only information as HTML from the service, plus observations
		// and the audio grid. A new order shows the editable information field, and movimentacao
		// is read-only.
		if (pedido.getId() != null) {
			cliente = pedido.getCliente();
			setNomeCliente();
			btnCliente.setVisible(true);
			bChangeCnpj.setVisible(true);
			bPessoaCliente.setVisible(true);
			bClip.setVisible(true);
			btnTimeline.setVisible(true);
			btnProdutos.setVisible(true);
			informacoes.setReadOnly(true);
			movimentacao.setReadOnly(false);
			observacoes.setValue(pedido.getObservacao() == null ? "" : pedido.getObservacao());
			Div div = new Div();
			div.setHeight("250px");
			div.setWidth("98%");
			UIUtils.setOverflow(Overflow.AUTO, div);
			div.getStyle().set("overlay", "auto");
			div.getElement().setProperty("innerHTML", "<span>" + pedidoService.getInformacoesPedido(pedido, getTipoEstrutura()) + "</span>");
			containerDireita.add(
					div,
					observacoes,
					getAudio());
		} else {
			informacoes.setReadOnly(false);
			movimentacao.setReadOnly(true);
			containerDireita.add(informacoes);
		}
		HorizontalContainer hOptions = new HorizontalContainer(btnAudio, btnAudioCancel, btnFatura, btnProposta);
		containerDireita.add(new HorizontalContainer(compromissoMensal, total));
		containerDireita.add(hOptions);
		containerDireita.setHeight("650px");

		//CONTAINER DA ESQUERDA
		VerticalContainer containerEsquerda = new VerticalContainer();
		containerEsquerda.setId("containerEsquerda");
		containerEsquerda.setHeight("650px");
		containerEsquerda.setWidth("370px");
		UIUtils.setShadow(Shadow.XS, containerEsquerda);
		HorizontalContainer containerBotoes = new HorizontalContainer(bClipPedido, bGravacao, bMovPedido, bUser, bMove, bStatus, bAnchor, bClock, bWhats);
		containerBotoes.setId("containerBotoes");
		containerEsquerda.add(scroller,
				cbPedidoCategoria,
				cbPedidoSubCategoria,
				new HorizontalContainer(retornoFuturo, cbFuturo),
				new HorizontalContainer(cbVendaPerdida, cbArquivar),
				containerBotoes, new HorizontalContainer(btnInteracao).setPaddingOn().setSpacingOn());
		// The base and added value fields are placed on the panel only for Claro structures.
		if (isClaro()) {
			containerEsquerda.add(new HorizontalContainer(txtVlBaseAtual, txtVlAgregado));
		}
		HorizontalContainer firstBlock = new HorizontalContainer(containerEsquerda, containerDireita).setStartAlign();
		firstBlock.setMaxWidth("850px");
		firstBlock.setJustifyContentMode(FlexComponent.JustifyContentMode.BETWEEN);
		firstBlock.setId("firstBlock");
		firstContainer.add(
				firstBlock,
				movimentacao);
	}

	// Opens a dialog to move the order to another stage. The stages listed depend on the chosen
	// origin and on the user's permission.
	private void moveEtapa(Pedido ped) {
		ComboBox<PedidoEtapa> cbMove = new ComboBox<>("Fila");
		cbMove.setWidth("300px");
		cbMove.setItemLabelGenerator(PedidoEtapa::getNome);
		ComboBox<PedidoOrigem> cbOrigem = new ComboBox<>("Origem", pedidoOrigemService.getByEstruturaTipoActiveOnly(getEu().getEstrutura().getEstruturaTipo()));
		cbOrigem.setItemLabelGenerator(PedidoOrigem::getNome);
		// With PAINEL_ATIVIDADE_ETAPA_CHANGE every active stage of the structure, type and origin
		// is listed. Otherwise only the stages in the user's kanban for this type are listed,
		// whatever the origin.
		cbOrigem.addValueChangeListener(e -> {
			if (cbOrigem.getValue() == null) {
				cbMove.clear();
				UIUtils.showError("Selecione uma origem para depois selecionar a etapa");
				return;
			}
			if (hasPermission("PAINEL_ATIVIDADE_ETAPA_CHANGE")) {
				cbMove.setItems(pedidoEtapaService.getAtivos(getEstrutura(), ped.getPedidoTipo(), cbOrigem.getValue()));
			} else {
				List<PedidoEtapa> lista = new ArrayList<>();
				//VERIFICA A ETAPA POSSIVEL E KANBAN
				for (KanbanPedidos kp : kanbanPedidosService.getKanban(getEu().getId(), ped.getPedidoTipo())) {
					lista.add(kp.getPedidoEtapa());
				}
				cbMove.setItems(lista);
			}
		});
		// Set after the listener is attached, so the stage list fills right away for the order's
		// current origin.
		cbOrigem.setValue(ped.getPedidoOrigem());
		Dialog d = new Dialog();
		Button btnConfirmar = UIUtils.createSmallButton("Confirmar");
		Button bf = UIUtils.createSmallButton("Fechar");
		bf.addClickListener(e -> d.close());
		btnConfirmar.addClickListener(e -> {
			if (cbMove.getValue() == null) {
				UIUtils.showNotification("Selecione uma etapa para movimentar");
				return;
			}
			// Stages are compared by id, and moving to the current stage is refused.
			if (cbMove.getValue().getId().equals(pedido.getPedidoEtapa().getId())) {
				UIUtils.showNotification("Atividade já está nessa etapa, impossível movimentar");
				return;
			}
			// The local order and stage field are updated first, then the service persists the
			// move as the current user.
			pedido.setPedidoEtapa(cbMove.getValue());
			pedido.setDataHoraUltimaMov(LocalDateTime.now());
			tfEtapa.setValue(cbMove.getValue().getNome());
			pedidoService.alterarEtapaPedido(pedido.getId(), cbMove.getValue(), getEu());
			precisaRefresh = true;
			// Items are reloaded and the cards rebuilt after the move. Button states and the tag
			// requirement are recalculated for the new stage.
			itens = pedidoService.getItens(pedido);
			createItensContainer();
			controlaBotoes();
			UIUtils.showNotification("Atividade movido com sucesso");
			d.close();
			setObrigacaoRetornoFuturo();
		});
		d.add(new VerticalContainer(UIUtils.createHeader("Mover atividade"), cbOrigem, cbMove, new FooterContainer(bf, btnConfirmar)));
		d.open();
	}

	// Opens a dialog to choose a proposal model and note. Gerar saves them on the order and
	// reopens the dialog, so the links pick up the proposal hash.
	private void enviarProposta() {
		try {
			Dialog dialog = new Dialog();
			dialog.removeAll();
			VerticalLayout lay = new VerticalLayout();
			lay.add(UIUtils.createHeader("Enviar proposta ao cliente"));
			ComboBox<ModeloProposta> cbModelo = new ComboBox<>("Selecione o Modelo", modeloPropostaRepository.findByEstruturaAndAtivo(getEstrutura(), true));
			cbModelo.setItemLabelGenerator(ModeloProposta::getNome);
			if (pedido.getModeloProposta() != null) {
				cbModelo.setValue(pedido.getModeloProposta());
			}
			TextArea taObs = new TextArea("Observação Proposta");
			taObs.setWidth("100%");
			taObs.setHeight("150px");
			if (pedido.getObservacaoProposta() != null) {
				taObs.setValue(pedido.getObservacaoProposta());
			}
			lay.add(cbModelo, taObs);
			String url = this.getUrl() + "atividade-proposta";
			// Both links point at the activity-proposal page with the hash as id, and the summary
			// link adds rl=true. With no hash the href is empty.
			Anchor anchor = new Anchor(pedido.getHashProposta() == null ? "" : url + "?id=" + pedido.getHashProposta());
			anchor.setTarget("_blank");
			anchor.setText("Link da Proposta");
			anchor.setTitle("Abrir a Proposta");
			anchor.setVisible(pedido.getPedidoEtapa().isEditavel());
			Anchor anchorResumo = new Anchor(pedido.getHashProposta() == null ? "" : url + "?id=" + pedido.getHashProposta() + "&rl=true");
			anchorResumo.setTarget("_blank");
			anchorResumo.setText("Link Resumo de Linhas");
			anchorResumo.setTitle("Abrir o Resumo de Linhas");
			anchorResumo.setVisible(pedido.getPedidoEtapa().isEditavel());
			lay.add(anchor, anchorResumo);
			Button salvar = UIUtils.createSmallButton("Gerar", VaadinIcon.INBOX);
			salvar.addClickListener(ex -> {
				if (cbModelo.getValue() == null) {
					UIUtils.showNotification("Selecione um modelo");
					return;
				}
				if (pedido.getHashProposta() == null || pedido.getHashProposta().isEmpty()) {
					// A hash is assigned only once, so later saves keep the same proposal links.
					pedido.setHashProposta(HashUtil.getUUI());
				}
				pedido.setObservacaoProposta(taObs.getValue());
				pedido.setModeloProposta(cbModelo.getValue());
				pedido = pedidoService.salvar(pedido);
				UIUtils.showNotification("Salvo com sucesso");
				// Reopens a fresh dialog before closing this one, so the links and contact list
				// reflect the saved hash.
				enviarProposta();
				dialog.close();
			});
			Button close = UIUtils.createSmallButton("Fechar", VaadinIcon.CLOSE);
			close.addClickListener(ex -> dialog.close());
			lay.add(new FooterContainer(close, salvar));
			// Contacts are listed only after a hash exists, that is, once a proposal was
			// generated.
			if (pedido.getHashProposta() != null && !pedido.getHashProposta().isBlank()) {
				lay.add(clienteContatoComp.create(this.getEu(), cliente, pedido.getId(), ClienteContatoVerficadoEnum.VALIDO));
			}
			dialog.add(lay);
			dialog.open();
		} catch (Exception e) {
			UIUtils.showNotification("Proposta erro " + e.getMessage());
		}
	}

	// Rebuilds every card from itens. Callers must reload itens first for the cards to match
	// stored data.
	private void createItensContainer() {
		itensContainer.removeAll();
		for (PedidoItem item : itens) {
			itensContainer.add(criarCardItem(item));
		}
	}

	// Builds one item card. Its total is (unit value − discount) × quantity: unit 100, discount 10
	// and quantity 3 give 90 × 3 = 270. A null discount counts as zero and a null quantity as 0.
	private VerticalContainer criarCardItem(PedidoItem item) {
		VerticalContainer box = new VerticalContainer();
		// The split flow reads the item back from this data object.
		box.setDataObject(item);
		UIUtils.setShadow(Shadow.S, box);
		box.setWidth("220px");
		box.setHeight("260px");
		Span lblSol = UIUtils.createSmallSpan(item.getPedidoItemSolicitacao().getNome());
		Checkbox checkBox = new Checkbox();
		checkBox.setVisible(false);
		// habilitaDesmembramento finds this hidden checkbox by its id "checkbox", so the id must
		// stay unique inside each card.
		checkBox.setId("checkbox");
		Span span = new Span();
		span.setHeight("180px");
		String mensagem = " " + item.getProduto().getNome()
				+ "<BR> Quant: " + item.getQuantidade()
				+ " Valor: " + UIUtils.formatCurrency(item.getValorUnitario())
				+ "<BR> Total: " + UIUtils.formatCurrency(
						item.getValorUnitario()
								.subtract(item.getDescontoPorItem() == null ? BigDecimal.ZERO : item.getDescontoPorItem())
								.multiply(item.getQuantidade() != null ? BigDecimal.valueOf(item.getQuantidade()) : BigDecimal.ZERO));
		if (isClaro()) {
			mensagem += "<BR> Vl Base Atual: " + item.getValorBaseAtual();
			mensagem += "<BR> Vl Agregado: " + item.getValorAgregado();
		}
		mensagem += "<BR> Numero: " + item.getNumero()
				+ "<BR> Etapa: " + item.getPedidoItemEtapa().getNome();
		// Shows the portability date when there is one, otherwise the reference date.
		if (item.getDataPortabilidade() != null) {
			mensagem += "<BR> Portabilidade: " + item.getDataPortabilidade().format(FormatDate.DATE_BR.toDTF()) + "\n";
		} else {
			mensagem += "<BR> Referencia: " + item.getDataReferencia().format(FormatDate.DATE_BR.toDTF()) + "\n";
		}
		span.getElement().setProperty("innerHTML", "<span>" + mensagem + "</span>");
		Button btnEdit = UIUtils.createSmallButton(VaadinIcon.PENCIL, "Editar Item");
		btnEdit.setEnabled((pedido.getId() != null && pedido.getPedidoEtapa().isEditavel()) || hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
		btnEdit.addClickListener(e -> {
			if (itemRegistration == null) itemRegistration = atividadeItemView.addOpenedChangeListener(close -> {
				if (!close.isOpened()) {
					itens = pedidoService.getItens(pedido);
					createItensContainer();
					setTotal();
				}
			});
			atividadeItemView.create(pedido, item, listaCategoria, solicitacoes, produtos);
		});
		Button btnExcluir = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir item");
		btnExcluir.setEnabled((pedido.getId() != null && pedido.getPedidoEtapa().isEditavel()) || hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
		btnExcluir.addClickListener(e -> {
			ConfirmationDialog cd = new ConfirmationDialog("Exclusão", "Confirma a exclusão do item?");
			cd.getCancel().addClickListener(cancel -> {
				cd.close();
			});
			cd.getConfirm().addClickListener(confirm -> {
				// Removes the item as the current user, then reloads the items, the totals and the
				// cards.
				pedidoItemService.removeItem(item, this.getEu());
				itens = pedidoService.getItens(pedido);
				setTotal();
				cd.close();
				createItensContainer();
			});
		});
		HorizontalContainer h1 = new HorizontalContainer(lblSol, checkBox);
		h1.setNoWrap();
		FooterContainer footer = new FooterContainer(btnEdit, btnExcluir);
		footer.setWidth("97%");
		box.add(h1, span);
		box.add(footer);
		return box;
	}

	// Two-click toggle driven by the button caption. "Desmembrar" reveals each card's checkbox.
	// "Confirmar" asks for confirmation, then moves the ticked items into a new order through the
	// service.
	private void habilitaDesmembramento(ClickEvent<Button> e) {
		if (e.getSource().getText().equals("Desmembrar")) {
			InformationDialog.show("Desmembramento", "Selecione os produtos que quer desmembrar");
			e.getSource().setText("Confirmar");
			// exibe as caixas de seleção dos cards de item
			itensContainer.getChildren()
					.forEach(item -> item.getChildren()
							.forEach(content -> content.getChildren()
									.forEach(ch -> {
										if (ch.getId().isPresent() && ch.getId().get().equals("checkbox")) {
											ch.setVisible(true);
										}
									})));
		} else {
			e.getSource().setText("Desmembrar");
			ConfirmationDialog cd = new ConfirmationDialog("Desmembramento", "Confirma desmembramento do Pedido?");
			cd.getCancel().addClickListener(cancel -> {
				cd.close();
			});
			cd.getConfirm().addClickListener(confirm -> {
				// The same validation as saving, because the split saves this order first.
				if (!getErros().isEmpty()) {
					UIUtils.showNotification(getErros());
					cd.close();
					return;
				}
				// The count taken before removal shows afterwards whether any box was ticked.
				int totalItens = itens.size();
				itensContainer.getChildren()
						.forEach(item -> item.getChildren()
								.forEach(content -> content.getChildren()
										.forEach(ch -> {
											if (ch.getId().isPresent() && ch.getId().get().equals("checkbox") && ((Checkbox) ch).getValue()) {
												PedidoItem pi = (PedidoItem) ((VerticalContainer) item).getDataObject();
												itensContainer.remove(item);
												itens.remove(pi);
												// Item data is fetched before it is deleted, so the
												// service can give it to the new order.
												itensDesmembramento.put(pi, pedidoItemService.getItemDados(pi));
												pedidoItemService.deleteItemDados(pi);
											}
										})));
				if (totalItens != itens.size()) {
					// Saves the reduced item set first, then asks the service to create the new
					// order from the removed items.
					salvar();
					itens = pedidoService.getItens(pedido);
					setTotal();
					precisaRefresh = true;
					Pedido novo = pedidoService.desmembrarPedido(this.getEu(), pedido, itensDesmembramento);
					UIUtils.showNotification("Desmembrado com sucesso, novo número: " + novo.getNumero());
					itensDesmembramento = new HashMap<>();
					createItensContainer();
				} else {
					UIUtils.showNotification("Nenhum item selecionado.");
				}
				cd.close();
			});
		}

	}

	public Button getBtnSalvar() {
		return btnSalvar;
	}

	public Button getBtnFechar() {
		return btnFechar;
	}

	public Button getBtnInserir() {
		return btnInserir;
	}

	// Returns every validation message joined together, and an empty string means valid. Both the
	// Salvar button and salvar itself rely on that meaning.
	public String getErros() {
		String erros = "";
		if (rbTipo.getValue() == null) {
			erros += "Selecione o tipo da atividade\n";
		}
		if (cliente == null) {
			erros += "Selecione o cliente\n";
		}
		// The future date must be at least tomorrow: with today the 10th, the 11th passes and the
		// 10th fails.
		if (cbFuturo.getValue() && (retornoFuturo.getValue() == null || retornoFuturo.getValue().isBefore(LocalDate.now().plusDays(1)))) {
			erros += "Retorno futuro tem que ser maior que hoje. Que tal usar Notificacao de atividade?";
		}
		// When the stage requires it and archive, lost sale or future return is chosen, a movement
		// reason is needed, plus at least one tag and a tag set that differs from the original.
		if (obrigaTagRetornoFuturo && (cbArquivar.getValue() || cbVendaPerdida.getValue() || (cbFuturo.getValue() != null && cbFuturo.getValue())) && (movimentacao.getValue().isBlank() || cbTags.getValue().size() <= 0 || (tagsOriginais != null && tagsOriginais.equals(pedidoTagsService.getStringtags(cbTags.getValue()))))) {
			erros += "Informe um motivo na movimentacao\nSelecione uma nova tag com motivo\n";
		}
		// Category and subcategory are required only when the structure settings say so.
		if (Boolean.TRUE.equals(complEstrutura.getObrigaCampoCategoria()) && cbPedidoCategoria.getValue() == null) {
			erros += complEstrutura.getNomeCampoCategoria() + " é obrigatório";
		}
		if (Boolean.TRUE.equals(complEstrutura.getObrigaCampoSubCategoria()) && cbPedidoSubCategoria.getValue() == null) {
			erros += complEstrutura.getNomeCampoSubCategoria() + " é obrigatório";
		}
		return erros;
	}

	public Boolean getPrecisaRefresh() {
		return precisaRefresh;
	}

	public void setPrecisaRefresh(Boolean precisaRefresh) {
		this.precisaRefresh = precisaRefresh;
	}

	// Copies the form into the order and builds an HTML movement log of the changes: reason, tags,
	// future return, lost sale, archive and categories. It persists both through PedidoService and
	// returns the saved order, or null after showing the errors.
	public Pedido salvar() {
		if (!getErros().isEmpty()) {
			UIUtils.showNotification(getErros());
			return null;
		}
		if (pedido.getId() == null) {
			precisaRefresh = true;
		}
		pedido.setCliente(cliente);
		pedido.setComplementos(informacoes.getValue());
		// The type is taken from the radio only while unset, so it is fixed after the first save.
		if (pedido.getPedidoTipo() == null) {
			pedido.setPedidoTipo(rbTipo.getValue());
		}
		StringBuilder movText = new StringBuilder();
		if (!movimentacao.getValue().isEmpty()) {
			movText.append("<B>").append(HtmlUtils.htmlEscape(movimentacao.getValue())).append("</B><BR>");
		}
		// A new order takes its tags straight from the combo.
		if (pedido.getId() == null && cbTags.getValue() != null && !cbTags.getValue().isEmpty()) {
			pedido.setTags(pedidoTagsService.getStringtags(cbTags.getValue()));
		}
		// On a tag change, a removed/added diff is logged. Before "A,B" and now {B,C} logs
		// "excluido tag A" and "incluido tag C".
		if ((pedido.getTags() == null && tagsAnteriores != null) || (tagsAnteriores != null && !tagsAnteriores.equals(pedidoTagsService.getStringtags(cbTags.getValue())))) {
			precisaRefresh = true;
			StringBuilder log = new StringBuilder();
			String[] tagsAntes = pedido.getTags().split(",");
			for (String ta : tagsAntes) {
				if (!ta.isEmpty()) {
					boolean achei = false;
					for (PedidoTags pt : cbTags.getValue()) {
						if (ta.equals(pt.getTag())) {
							achei = true;
							break;
						}
					}
					if (!achei) {
						log.append("excluido tag ").append(ta).append("\n");
					}
				}
			}
			for (PedidoTags pt : cbTags.getValue()) {
				boolean achei = false;
				for (String ta : tagsAntes) {
					if (ta.equals(pt.getTag())) {
						achei = true;
						break;
					}
				}
				if (!achei) {
					log.append("incluido tag ").append(pt.getTag()).append("\n");
				}
			}
			if (!log.toString().isEmpty()) {
				movText.append("Alteração TAGS de [").append(log.toString()).append("]<BR>");
			}
			HashSet<PedidoTags> tags = new HashSet<>(cbTags.getValue());
			// Users without ATIVIDADE_TAG_CHANGE get the original tags re-added, so their edit can
			// only add tags.
			if (!hasPermission("ATIVIDADE_TAG_CHANGE") && !tagsOriginais.isEmpty()) {
				tags.addAll(pedidoTagsService.getHashTags(tagsOriginais, this.getEu()));
			}
			pedido.setTags(pedidoTagsService.getStringtags(tags));
		}
		// Orders without a stage get the initial stage for the structure and type.
		if (pedido.getPedidoEtapa() == null) {
			pedido.setPedidoEtapa(pedidoEtapaService.getEtapaInicial(getEstrutura(), rbTipo.getValue()));
		}
		pedido.setObservacao((observacoes.getValue() != null && !observacoes.getValue().isEmpty() ? observacoes.getValue() : null));
		pedido.setItens(itens);
		// A new or changed return date moves the order to the future-return stage, logs the date
		// and schedules an owner notification at 08:00 that day. An unchanged date does nothing,
		// and unticking clears it.
		if (cbFuturo.getValue() && !retornoFuturo.getValue().equals(pedido.getDataRetornoFuturo())) {
			pedido.setDataRetornoFuturo(retornoFuturo.getValue());
			pedido.setPedidoEtapa(pedidoEtapaService.getEtapaRetornoFuturo(pedido.getEstruturaUsuario().getEstrutura(), rbTipo.getValue()));
			pedido.setDataHoraUltimaMov(LocalDateTime.now());
			precisaRefresh = true;
			movText.append("Retorno Futuro: ").append(retornoFuturo.getValue().format(FormatDate.DATE_BR.toDTF())).append("<BR>");
			PedidoNotificacao pn = new PedidoNotificacao();
			pn.setData(retornoFuturo.getValue());
			pn.setEstruturaUsuario(pedido.getEstruturaUsuario());
			pn.setHora(LocalTime.of(8, 0));
			pn.setNotificada(false);
			pn.setPedido(pedido);
			pn.setTipo(PedidoNotificacaoEnum.NOTIFICACAO);
			pedidoNotificacaoService.save(pn);
		} else if (!cbFuturo.getValue()) {
			pedido.setDataRetornoFuturo(null);
		}
		if (cbVendaPerdida.getValue()) {
			movText.append("(Venda Perdida)<BR>");
			pedido.setPedidoEtapa(pedidoEtapaService.getEtapaVendaPerdida(pedido.getEstruturaUsuario().getEstrutura()));
			pedido.setDataHoraUltimaMov(LocalDateTime.now());
			precisaRefresh = true;
		}
		// Runs after the lost-sale step, so when both are ticked the archive stage is assigned
		// last and kept.
		if (cbArquivar.getValue()) {
			pedido.setPedidoEtapa(pedidoEtapaService.getEtapaArquivamento(getEstrutura(), rbTipo.getValue()));
			pedido.setDataHoraUltimaMov(LocalDateTime.now());
			movText.append("(Arquivamento)<BR> ");
			precisaRefresh = true;
		}
		// Category changes are logged as inserted, removed or changed, comparing ids. Subcategory
		// follows the same rule below.
		if (pedido.getPedidoCategoria() == null && cbPedidoCategoria.getValue() != null) {
			movText.append(complEstrutura.getNomeCampoCategoria())
					.append(" Inserido ")
					.append(cbPedidoCategoria.getValue().getNome())
					.append("<BR>");
		} else if (pedido.getPedidoCategoria() != null && cbPedidoCategoria.getValue() == null) {
			movText.append(complEstrutura.getNomeCampoCategoria())
					.append(" Removido ")
					.append(pedido.getPedidoCategoria().getNome())
					.append("<BR>");
		} else if (pedido.getPedidoCategoria() != null &&
				cbPedidoCategoria.getValue() != null &&
				!pedido.getPedidoCategoria().getId().equals(cbPedidoCategoria.getValue().getId())) {
			movText.append(complEstrutura.getNomeCampoCategoria())
					.append(" alterada de ")
					.append(pedido.getPedidoCategoria().getNome())
					.append(" Para ")
					.append(cbPedidoCategoria.getValue().getNome())
					.append("<BR>");
		}
		if (pedido.getPedidoSubCategoria() == null && cbPedidoSubCategoria.getValue() != null) {
			movText.append(complEstrutura.getNomeCampoSubCategoria())
					.append(" Inserido ")
					.append(cbPedidoSubCategoria.getValue().getNome())
					.append("<BR>");
		} else if (pedido.getPedidoSubCategoria() != null && cbPedidoSubCategoria.getValue() == null) {
			movText.append(complEstrutura.getNomeCampoSubCategoria())
					.append(" Removido ")
					.append(pedido.getPedidoSubCategoria().getNome())
					.append("<BR>");
		} else if (pedido.getPedidoSubCategoria() != null &&
				cbPedidoSubCategoria.getValue() != null &&
				!pedido.getPedidoSubCategoria().getId().equals(cbPedidoSubCategoria.getValue().getId())) {
			movText.append(complEstrutura.getNomeCampoSubCategoria())
					.append(" alterada de ")
					.append(pedido.getPedidoSubCategoria().getNome())
					.append(" Para ")
					.append(cbPedidoSubCategoria.getValue().getNome())
					.append("<BR>");
		}
		pedido.setPedidoCategoria(cbPedidoCategoria.getValue());
		pedido.setPedidoSubCategoria(cbPedidoSubCategoria.getValue());
		// Persists the order with the movement text as the current user, and the returned instance
		// replaces the local one.
		pedido = pedidoService.salvar(pedido, movText.toString(), this.getEu(), true);
		// For COMERCIAL orders, unless the user has ATIVIDADE_NAO_ENCARTEIRA, the owner is added
		// as a responsible of the client.
		if (!hasPermission("ATIVIDADE_NAO_ENCARTEIRA") && rbTipo.getValue().equals(PedidoTipoEnum.COMERCIAL)) {
			clienteService.insereResponsaveis(pedido.getEstruturaUsuario(), pedido.getCliente().getId(), pedido.getEstruturaUsuario().getId());
		}
		return pedido;
	}

	// Only 14-digit documents (CNPJ) are checked against mailing. A record whose situation is not
	// "ATIVA" is flagged in the error colour, and 11-digit CPFs skip the lookup.
	private void setNomeCliente() {
		if (cliente.getCpfCnpj().length() == 14) {
			Mailing mailing = mailingService.justGet(cliente.getCpfCnpj());
			if (mailing != null && !mailing.getSituacao().equals("ATIVA")) {
				lblCliente.setText(cliente.getNome() + "**INATIVO NA RECEITA**");
				UIUtils.setTextColor("var(--lumo-error-color)", lblCliente);
			} else {
				lblCliente.setText(cliente.getNome());
			}
		} else {
			lblCliente.setText(cliente.getNome());
		}
	}

	// Both the structure setting and the current stage must require it. Saved orders always have a
	// stage here.
	private void setObrigacaoRetornoFuturo() {
		if (pedido == null || pedido.getId() == null) {
			return;
		}
		obrigaTagRetornoFuturo = Boolean.TRUE.equals(complEstrutura.getObrigaTagRetornoFuturo()) && pedido.getPedidoEtapa().getObrigaTagRetornoFuturo();
	}

	// Opens the reassignment dialog for this single order. On close it copies the saved owner and
	// admin into the local order, so a later save keeps them.
	private void encarteirar() {
		List<ProducaoPedidoDTO> lista = new ArrayList<>();
		lista.add(new ProducaoPedidoDTO(pedido.getId()));
		DialogAlterarUsuario dau = new DialogAlterarUsuario(this.getEu(), lista, pedidoService, eus, hierarquiaUsuario);
		dau.open();
		dau.getDialog()
				.addOpenedChangeListener(close -> {
					if (!close.isOpened()) {
						Pedido pedidoGravado = pedidoService.getById(pedido.getId());
						pedido.setEstruturaUsuario(pedidoGravado.getEstruturaUsuario());
						pedido.setEstruturaUsuarioAdm(pedidoGravado.getEstruturaUsuarioAdm());
						txtUsuario.setValue(pedido.getEstruturaUsuario().getUsuario().getNome());
						precisaRefresh = true;
					}
				});
	}

	// In a stage that is not editable, reassign, move and link all need
	// ATIVIDADE_MOVER_NAO_EDITAVEIS. Otherwise each has its own permission, and moving is also
	// allowed with KANBAN_ETAPA_CHANGE.
	private void controlaBotoes() {
		if (pedido.getId() != null && !pedido.getPedidoEtapa().isEditavel()) {
			bUser.setEnabled(hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
			bMove.setEnabled(hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
			bAnchor.setEnabled(hasPermission("ATIVIDADE_MOVER_NAO_EDITAVEIS"));
			return;
		}
		bUser.setEnabled(hasPermission("PAINEL_ATIVIDADE_USER_CHANGE"));
		bMove.setEnabled(hasPermission("PAINEL_ATIVIDADE_ETAPA_CHANGE") || hasPermission("KANBAN_ETAPA_CHANGE"));
		bAnchor.setEnabled(hasPermission("PAINEL_ATIVIDADE_VINCULO"));
	}

	// Non-COMERCIAL types hide the lost-sale box and untick it, so salvar cannot apply the
	// lost-sale stage. The value fields are made visible either way, but their row exists only for
	// Claro.
	private void changeButtons() {
		if (this.rbTipo.getValue().equals(PedidoTipoEnum.COMERCIAL)) {
			cbVendaPerdida.setVisible(true);
			btnInserir.setVisible(true);
			compromissoMensal.setVisible(true);
			total.setVisible(true);
			txtVlAgregado.setVisible(true);
			txtVlBaseAtual.setVisible(true);
		} else {
			cbVendaPerdida.setVisible(false);
			cbVendaPerdida.setValue(false);
			compromissoMensal.setVisible(false);
			total.setVisible(false);
			txtVlAgregado.setVisible(true);
			txtVlBaseAtual.setVisible(true);
		}
	}

	// Clears the dialog before rebuilding. Any exception is discarded, so create goes on.
	private void removeChildrens() {
		try {
			this.removeAll();
		} catch (Exception e) {
		}
	}

	// Wires the record and cancel buttons and builds the audio grid, then returns it in a
	// fixed-height container. It must run once per build, because it adds click listeners to
	// btnAudio and btnAudioCancel.
	public VerticalContainer getAudio() {
		btnAudio.addClickListener(e -> {
			if (gravando) {
				btnAudio.setIcon(normalMic);
				UIUtils.setTooltip("Gravar audio", btnAudio);
				UI.getCurrent().getPage().executeJs("stopRecord()");
				btnAudioCancel.setVisible(false);
			} else {
				btnAudio.setIcon(redMic);
				UIUtils.setTooltip("Enviar gravação", btnAudio);
				// Passes this component to the page script as $0, which lets the script call
				// audioReturn on it when recording ends.
				UI.getCurrent().getPage().executeJs("startRecord($0)", this);
				btnAudioCancel.setVisible(true);
			}
			// The flag flips after each click, so clicks alternate between start and
			// stop-and-send.
			gravando = !gravando;
		});
		btnAudioCancel.addClickListener(e -> {
			gravando = false;
			btnAudio.setIcon(normalMic);
			UIUtils.setTooltip("Gravar audio", btnAudio);
			btnAudioCancel.setVisible(false);
			UI.getCurrent().getPage().executeJs("cancelRecord()");
		});
		gridAudio = new Grid<>(PedidoAudio.class);
		gridAudio.setColumns();
		gridAudio.setWidth("100%");
		gridAudio.addColumn(new ComponentRenderer(audio -> {
			PedidoAudio tl = (PedidoAudio) audio;
			Button b = UIUtils.createSmallButton(VaadinIcon.VOLUME, "Ouvir");
			b.setVisible(tl.getHashGravacao() != null);
			b.addClickListener(e -> {
				audioPlayerView.create(tl.getHashGravacao());
			});
			Button bt = UIUtils.createSmallButton(VaadinIcon.TRASH, "Excluir Gravação");
			bt.setVisible(tl.getHashGravacao() != null);
			// Only the user who recorded the audio can delete it.
			bt.setEnabled(tl.getEstruturaUsuario().equals(this.getEu()));
			bt.addClickListener(e -> {
				ConfirmationDialog cd = new ConfirmationDialog("AUDIO", "Confirma exclusão?");
				cd.getCancel().addClickListener(cancel -> {
					cd.close();
				});
				cd.getConfirm().addClickListener(confirm -> {
					cd.close();
					pedidoAudioService.delete(tl);
					UIUtils.showNotification("Excluido com sucesso");
					povoaGridAudio();
				});
			});
			return new HorizontalContainer(b, bt);
		})).setFlexGrow(0).setWidth("150px").setHeader("Anotação Audio");
		gridAudio.addColumn(new ComponentRenderer(audio -> {
			PedidoAudio pa = (PedidoAudio) audio;
			return UIUtils.createBreakWrapSpan(pa.getNomeAudio());
		})).setHeader("Nome Audio");
		VerticalContainer v = new VerticalContainer();
		v.setWidth("98%");
		v.setHeight("180px");
		v.add(gridAudio);
		povoaGridAudio();
		return v;
	}

	// Reloads the audio list of the current order from the service.
	private void povoaGridAudio() {
		gridAudio.setItems(pedidoAudioService.getAudio(pedido));
	}

	// Called from the browser with the recorded audio as base64. An empty result is ignored,
	// otherwise a name is asked for before saving it to the order.
	@ClientCallable
	public void audioReturn(String audiobase64) {
		try {
			if (audiobase64 == null || audiobase64.isEmpty()) {
				return;
			}
			Dialog d = new Dialog();
			TextField t = new TextField("Nome Audio");
			Button bClose = UIUtils.createSmallButton("Fechar");
			bClose.addClickListener(e -> d.close());
			Button bSave = UIUtils.createSmallButton("Salvar");
			bSave.addClickListener(e -> {
				if (t.getValue() == null || t.getValue().isEmpty()) {
					UIUtils.showNotification("Informe um nome para este audio");
					return;
				}
				pedidoAudioService.save(this.getEu(), t.getValue(), pedido, audiobase64);
				d.close();
				UIUtils.showNotification("Audio inserido com sucesso");
				povoaGridAudio();
			});
			d.add(t, new FooterContainer(
					bClose,
					bSave));
			d.open();
		} catch (Exception e) {
			UIUtils.showNotification("Erro retorno audio " + e.getMessage());
		}
	}

	// Records a client interaction in the structure's interaction stage. The stage is looked up
	// once when the dialog opens, and the note is required.
	private void interacaoCliente() {
		Dialog d = new Dialog();
		Button btnSave = UIUtils.createSmallButton("Salvar");
		Button btnClose = UIUtils.createSmallButton("Fechar");
		btnClose.addClickListener(e -> d.close());
		TextArea ta = new TextArea("Observações");
		ta.setWidth("300px");
		ta.setHeight("250px");
		PedidoEtapa pe = pedidoEtapaService.getEtapaInteracao(getEstrutura());
		btnSave.addClickListener(e -> {
			if (ta.getValue() == null || ta.getValue().isEmpty()) {
				UIUtils.showNotification("Informe uma observacao");
				return;
			}
			pedidoService.movimentarInteracao(pedido, eu, pe, ta.getValue());
			d.close();
		});
		d.setHeaderTitle("Registrar interação com o cliente");
		d.add(ta);
		d.add(new FooterContainer(btnClose, btnSave));
		d.open();
	}

	// Replaces the order's client after validation, confirmation and the responsibility check. The
	// log text takes the old document from the field before it is overwritten.
	private void changeCnpj() {
		Dialog d = new Dialog();
		d.setHeaderTitle("Alterar CPF-CNPJ da atividade");
		TextField field = new TextField("Novo Cpf/Cnpj");
		Button btnClose = UIUtils.createSmallButton("Fechar");
		btnClose.addClickListener(e -> d.close());
		Button btnSave = UIUtils.createSmallButton("Salvar");
		btnSave.addClickListener(e -> {
			if (!ValidationUtil.isValidCnpjAndCpf(field.getValue())) {
				UIUtils.showNotification("Cpf-Cnpj inválido");
				return;
			}
			ConfirmationDialog cd = new ConfirmationDialog("Alteracao cpf-cnpj", "Confirma a troca de CPF/CNPJ para " + field.getValue() + "?");
			cd.getCancel().addClickListener(cancel -> {
				cd.close();
			});
			cd.getConfirm().addClickListener(conf -> {
				Cliente novoCliente = clienteService.getAndCreateCliente(eu, field.getValue());
				if (!clienteService.souResponsavel(novoCliente, eu, rbTipo.getValue() == null ? tipoDefault : rbTipo.getValue(), hasPermission("ATIVIDADE_CRIAR_MESMO_ENCARTEIRADO"))) {
					UIUtils.showNotification("Você não está na lista de responsáveis deste cliente.");
					return;
				}
				cliente = novoCliente;
				pedido.setCliente(cliente);
				pedido = pedidoService.salvar(pedido, "CPF-CNPJ alterado de " + cpfCnpj.getValue() + " para " + cliente.getCpfCnpj(), this.getEu(), false);
				// Setting the field fires the CPF listener, which resolves the new client again
				// and refreshes the label and buttons.
				cpfCnpj.setValue(cliente.getCpfCnpj());
				cd.close();
				d.close();
				novoCliente = null;
			});
		});
		d.add(field);
		d.add(new FooterContainer(btnClose, btnSave));
		d.open();
	}

	// Fills the totals from the order. In Claro structures it also sums the items' added and base
	// values and skips nulls: items with 10 and null add up to 10.
	private void setTotal() {
		if (pedido == null || pedido.getId() == null) {
			return;
		}
		BigDecimal valorAgregado = BigDecimal.ZERO;
		BigDecimal valorBaseAtual = BigDecimal.ZERO;
		compromissoMensal.setValue(UIUtils.formatCurrency(pedido.getCompromissoMensal()));
		total.setValue(UIUtils.formatCurrency(pedido.getTotal()));
		if (!isClaro()) {
			return;
		}
		for (PedidoItem pi : itens) {
			if (pi.getValorAgregado() != null) {
				valorAgregado = valorAgregado.add(pi.getValorAgregado());
			}
			if (pi.getValorBaseAtual() != null) {
				valorBaseAtual = valorBaseAtual.add(pi.getValorBaseAtual());
			}
		}
		txtVlAgregado.setValue(UIUtils.formatCurrency(valorAgregado));
		txtVlBaseAtual.setValue(UIUtils.formatCurrency(valorBaseAtual));
	}
}
